// Stand-in for the opt.log logging library, which no registry serves: hands each message on to android.util.Log.
package opt.log;

import android.util.Log;

public class OmLogger {
    public static final OmLogger logger = new OmLogger();

    public void info(String tag, String message) {
        Log.i(tag, message);
    }
}
