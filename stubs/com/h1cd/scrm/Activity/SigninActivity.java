// Stand-in for the app's sign-in screen: sign-in and its server are not rebuilt; it signs nobody in.
package com.h1cd.scrm.Activity;

import android.app.Activity;

public class SigninActivity extends Activity {
}
