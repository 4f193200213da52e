/*
 * Runs the SDK's account dialog: it shows a login page, a registration page and a
 * password-recovery page inside one container, checks the input, and posts the fields as form maps
 * to fixed server URLs through HttpTask. showMainUI must be called first. It inflates the login
 * page, wires its buttons and shows the dialog; the other pages swap themselves into childViewRoot
 * and return through showMainUI. Login and register both send their replies to handleResult. On
 * success, handleResult closes the dialog, reports the uid to the LoginListener and saves the
 * entered credentials through the inner LoginInfo. One shared progress dialog covers each request
 * while it runs.
 */
package com.calberex.sdk.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.smssdk.SMSSDK;

import com.calberex.sdk.CalberexSdk;
import com.calberex.sdk.R;
import com.calberex.sdk.http.HttpListener;
import com.calberex.sdk.http.HttpTask;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginData implements ILogin {
    private static final String TAG = "Login";
    /**
     * Each endpoint receives a form POST, and its reply is parsed as JSON with an integer state
     * field.
     */
    private static final String loginUrl = "https://www.studio.example/auth/login.php";
    private static final String registerUrl = "https://www.studio.example/auth/registeruser.php";
    private static final String findPasswdUrl = "https://www.studio.example/auth/findPassword.php";


    private Context mContext = null;
    private Dialog dialog = null;
    /**
     * Slot inside login_main that each page layout is added to and removed from as the user moves
     * between pages.
     */
    private ViewGroup childViewRoot = null;
    private LoginListener listener = null;
    /**
     * Created lazily by showProgressDialog and set back to null on dismissal, so each request
     * builds a fresh instance.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Last-used credentials, mirrored in the sdk_info SharedPreferences; loginType is also the
     * ViewSwitcher child index, with 0 for phone plus SMS code and 1 for account plus password.
     */
    private class LoginInfo {
        private String account;
        private String passwd;
        private String phone;
        private int loginType;

        /**
         * With nothing stored, the type defaults to 1 (the account page) and the strings stay
         * null, so the text fields start empty.
         */
        private LoginInfo(Context context) {
            SharedPreferences preferences = context.getSharedPreferences("sdk_info", Context.MODE_PRIVATE);
            loginType = preferences.getInt("type", 1);
            phone = preferences.getString("phone", null);
            account = preferences.getString("account", null);
            passwd = preferences.getString("passwd", null);
        }

        /**
         * Writes only the fields of the current loginType, so saving in phone mode leaves the
         * stored account and password untouched; apply() writes asynchronously.
         */
        void saveToDisk() {
            SharedPreferences preferences = mContext.getSharedPreferences("sdk_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt("type", loginType);
            switch (loginType) {
                case 0:
                    edit.putString("phone", phone);
                    break;

                case 1:
                    edit.putString("account", account);
                    edit.putString("passwd", passwd);
                    break;
            }
            edit.apply();
        }
    }

    /**
     * Loaded once in the constructor, then updated as the user switches modes and submits forms.
     */
    private LoginInfo mInfo = null;

    /**
     * Builds the dialog but does not show it. Because touches outside do not cancel it, only an
     * explicit cancel, such as the back key, closes it, through the listener that dismisses it.
     */
    public LoginData(Context context, LoginListener listener) {
        mContext = context;
        this.listener = listener;
        dialog = new Dialog(mContext, R.style.CalberexDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题
        dialog.setContentView(R.layout.login_main);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        childViewRoot = dialog.findViewById(R.id.login_child);

        mInfo = new LoginInfo(context);
    }

    /**
     * Inflates a fresh login page into the container, fills it from mInfo, wires its buttons, then
     * shows the dialog and sets its width. Going back from a sub-page calls this again, which
     * rebuilds the page and its listeners.
     */
    public void showMainUI() {
        final ViewSwitcher switcher;

        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View rootView = inflater.inflate(R.layout.login_do, null);
        childViewRoot.addView(rootView);

        switcher = dialog.findViewById(R.id.account_switcher);

        final EditText phone = switcher.findViewById(R.id.phone);
        final EditText account = switcher.findViewById(R.id.account);
        final EditText passwd = switcher.findViewById(R.id.passwd);

        phone.setText(mInfo.phone);
        account.setText(mInfo.account);
        passwd.setText(mInfo.passwd);
        // Restores the last-used mode: child 0 is the phone page and child 1 the account page.
        switcher.setDisplayedChild(mInfo.loginType);

        final Button getAuth = switcher.findViewById(R.id.get_auth);
        getAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(phone.getText())) {
                    Toast.makeText(mContext, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // This check looks only at the first character and the length; the stricter
                // isMobile runs when the login button is pressed.
                String thePhone = phone.getText().toString();
                if (!(thePhone.charAt(0) == '1' && thePhone.length() == 11)) {
                    Toast.makeText(mContext, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 请求验证码，"86"为国家代码
                SMSSDK.getVerificationCode("86", thePhone);
                // Counts down 60 s in 1 s ticks and puts the remaining seconds in the label, e.g.
                // 45000 ms left shows (45s); onFinish restores the plain label and enables the
                // button again.
                new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long l) {
                        getAuth.setText(String.format("%s(%ds)",
                                mContext.getString(R.string.get_auth), l / 1000));
                    }

                    @Override
                    public void onFinish() {
                        getAuth.setEnabled(true);
                        getAuth.setText(R.string.get_auth);
                    }
                }.start();
                // Disabled and labelled with 60 at once, so the button cannot be pressed again
                // before the first tick arrives.
                getAuth.setEnabled(false);
                getAuth.setText(String.format(Locale.getDefault(), "%s(%ds)",
                        mContext.getString(R.string.get_auth), 60));

            }
        });

        Button btn = dialog.findViewById(R.id.switch_login);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A ViewSwitcher holds two children and showNext wraps past the last one, so this
                // toggles loginType between 0 and 1.
                switcher.showNext();
                mInfo.loginType = switcher.getDisplayedChild();
            }
        });

        btn = dialog.findViewById(R.id.login_now);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // map stays null whenever a check fails; each break after a toast leaves the
                // switch early, so no request is sent.
                HashMap<String, String> map = null;

                switch (mInfo.loginType) {
                    case 0: {
                        if (TextUtils.isEmpty(phone.getText())) {
                            Toast.makeText(mContext, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        String thePhone = phone.getText().toString();
                        if (!isMobile(thePhone)) {
                            Toast.makeText(mContext, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        EditText auth = switcher.findViewById(R.id.auth);
                        if (TextUtils.isEmpty(auth.getText())) {
                            Toast.makeText(mContext, "验证码不能为空", Toast.LENGTH_SHORT).show();
                            break;
                        }

                        // Stored in mInfo before the reply arrives, so saveToDisk on success
                        // writes exactly what was submitted.
                        mInfo.phone = thePhone;

                        map = new HashMap<>();
                        map.put("phonenumber", mInfo.phone);
                        map.put("code", auth.getText().toString());
                        map.put("channel", CalberexSdk.channel());
                    }
                    break;

                    // Account login sends only username and password; unlike phone login, it adds
                    // no channel.
                    case 1: {
                        if (TextUtils.isEmpty(account.getText())) {
                            Toast.makeText(mContext, "账号不能为空", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        if (TextUtils.isEmpty(passwd.getText())) {
                            Toast.makeText(mContext, "密码不能为空", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        mInfo.account = account.getText().toString();
                        mInfo.passwd = passwd.getText().toString();
                        map = new HashMap<>();
                        map.put("username", mInfo.account);
                        map.put("password", mInfo.passwd);
                    }
                    break;
                }

                if(map!=null)
                    login(map);
            }
        });

        // The new page is added before the login page is removed; its back button later rebuilds
        // the login page through showMainUI.
        btn = dialog.findViewById(R.id.find_passwd);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFindPasswdUI();
                childViewRoot.removeView(rootView);
            }
        });

        btn = dialog.findViewById(R.id.quick_register);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRegisterUI();
                childViewRoot.removeView(rootView);
            }
        });

        // Width goes into the window attributes after show(): 56% of the screen width in landscape
        // and 90% in portrait, truncated to int, e.g. 1080 px in portrait gives 972 px.
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int ori = mContext.getResources().getConfiguration().orientation;
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            lp.width = (int) (dm.widthPixels * 0.56);
        } else {
            lp.width = (int) (dm.widthPixels * 0.9);
        }
        window.setAttributes(lp);
    }

    /**
     * Registration page: checks the account (6 to 18 characters), the password (at least 6) and an
     * optional email, then posts them along with the channel.
     */
    private void showRegisterUI() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View viewRoot = inflater.inflate(R.layout.login_register, null);
        childViewRoot.addView(viewRoot);

        ImageButton btn = viewRoot.findViewById(R.id.show_passwd);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText passwd = viewRoot.findViewById(R.id.passwd);
                // Toggles between masked and plain text by comparing against the shared
                // PasswordTransformationMethod instance.
                if (passwd.getTransformationMethod() == PasswordTransformationMethod.getInstance())
                    passwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                else
                    passwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });

        Button btnRegister = viewRoot.findViewById(R.id.register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText account = viewRoot.findViewById(R.id.account);
                // Checks run in this order and stop at the first failure: empty account, empty
                // password, account over 18, then either field under 6; e.g. account abc with a
                // valid password fails the last check.
                if (TextUtils.isEmpty(account.getText())) {
                    Toast.makeText(mContext, "账号不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                EditText passwd = viewRoot.findViewById(R.id.passwd);
                if (TextUtils.isEmpty(passwd.getText())) {
                    Toast.makeText(mContext, "密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (account.getText().length() > 18) {
                    Toast.makeText(mContext, "账号长度不能大于18", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (account.getText().length() < 6 || passwd.getText().length() < 6) {
                    Toast.makeText(mContext, "账号或密码长度不能少于6", Toast.LENGTH_SHORT).show();
                    return;
                }

                EditText mail = viewRoot.findViewById(R.id.mail);
                String s = mail.getText().toString();
                // An empty email is allowed and left out of the request; a non-empty one must pass
                // isEmail.
                if (!s.isEmpty()) {
                    if (!isEmail(s)) {
                        Toast.makeText(mContext, "邮箱不合法", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Forces account mode, so a successful registration saves these credentials and
                // the next login page opens on the account view.
                mInfo.loginType = 1;
                mInfo.account = account.getText().toString();
                mInfo.passwd = passwd.getText().toString();

                HashMap<String, String> map = new HashMap<>();
                map.put("username", mInfo.account);
                map.put("password", mInfo.passwd);
                if (!s.isEmpty())
                    map.put("email", s);
                map.put("channel", CalberexSdk.channel());

                register(map);
            }
        });

        Button back = viewRoot.findViewById(R.id.back_login);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                childViewRoot.removeView(viewRoot);
                showMainUI();
            }
        });
    }

    /**
     * Password-recovery page: accepts only an email address and handles its own reply instead of
     * going through handleResult.
     */
    private void showFindPasswdUI() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View viewRoot = inflater.inflate(R.layout.find_passwd, null);
        childViewRoot.addView(viewRoot);
        Button btnFind = viewRoot.findViewById(R.id.find_now);
        btnFind.setOnClickListener(new View.OnClickListener() {
            //find password
            @Override
            public void onClick(View view) {
                EditText edtphone = viewRoot.findViewById(R.id.phone_or_mail);
                String target = edtphone.getText().toString();
                if(!isEmail(target)){
                    Toast.makeText(mContext, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show();
                    return;
                }
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("email", target);

                // The progress dialog is dismissed in both onResponse and onCancelled.
                showProgressDialog();
                HttpTask task = new HttpTask();
                task.sendPostHttp(findPasswdUrl, hashMap, new HttpListener() {
                    @Override
                    public void onResponse(String response) {
                        dismissProgressDialog();
                        // A null response counts as a network failure. Otherwise state 200 means
                        // the password was emailed, 304 is a failure, and any other code is shown
                        // in the toast.
                        if (response == null) {
                            CalberexSdk.toast("网络请求失败");
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject(response);
                            int statuscode = object.getInt("state");
                            switch (statuscode) {
                                case 304:
                                    CalberexSdk.toast("找回密码失败");
                                    break;

                                case 200:
                                    CalberexSdk.toast("密码已发送到对应邮箱");
                                    break;

                                default:
                                    CalberexSdk.toast("找回密码错误返回" + statuscode);
                                    break;
                            }

                        } catch (JSONException e) {
                            // Reached when the reply is not JSON or has no integer state field;
                            // the raw response is shown.
                            e.printStackTrace();
                            CalberexSdk.toast("Json parse error. result:" + response);

                        }
                    }

                    @Override
                    public void onCancelled() {
                        dismissProgressDialog();
                    }
                });
            }
        });

        Button back = viewRoot.findViewById(R.id.back_login);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                childViewRoot.removeView(viewRoot);
                showMainUI();
            }
        });
    }

    /**
     * Shared reply handler for login (isReg false) and register (isReg true). It first dismisses
     * the progress dialog, then maps the JSON state: 200 is success, 306 means the name is taken,
     * and any other value gives a generic failure message for that request kind.
     */
    private void handleResult(String res, boolean isReg) {
        dismissProgressDialog();
        if (res != null) {
            try {
                JSONObject object = new JSONObject(res);
                int statuscode = object.getInt("state");
                // default is listed first, but Java matches case labels regardless of order, so
                // 200 and 306 still take their own branches.
                switch (statuscode) {
                    default:
                          if(isReg){
                              CalberexSdk.toast("注册失败,请重试");
                          }else{
                              CalberexSdk.toast("账号不存在或密码错误，忘记密码请联系客服QQ：123456789");
                          }
                          break;
                    case 306:
                          CalberexSdk.toast("该用户已经被占用");
                          break;
                    case 200:
                        if (isReg) {
                            CalberexSdk.toast("注册成功");
                            // After a successful registration, the password field found from the
                            // topmost view of the hierarchy is switched to plain text before that
                            // view is captured, so the saved image shows the password.
                            View viewRoot = childViewRoot.getRootView();
                            EditText passwd = viewRoot.findViewById(R.id.passwd);
                            passwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            saveViewScreenShot(viewRoot);

                        } else
                            CalberexSdk.toast("登陆成功");
                        // The dialog closes before uid is read. If uid is absent, getString
                        // throws, the catch shows a parse error, and neither the listener nor
                        // saveToDisk runs.
                        dialog.dismiss();
                        String uid = object.getString("uid");
                        listener.onSuccess(uid, "sdk_calberex");
                        // Credentials are saved only after a 200 reply, with the fields chosen by
                        // mInfo.loginType.
                        mInfo.saveToDisk();
                        break;
                }


            }catch (JSONException e) {
                CalberexSdk.toast("Json parse error. result:" + res);
                e.printStackTrace();
            }
        } else {
            CalberexSdk.toast("网络请求失败");

        }
    }

    /**
     * Shows the existing instance if one is already up; it cannot be cancelled, so the user cannot
     * dismiss it while a request runs.
     */
    private void showProgressDialog() {
        if(mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("正在请求数据...");
            mProgressDialog.setCancelable(false);
        }

        if(!mProgressDialog.isShowing()){
            mProgressDialog.show();
        }
    }

    /**
     * Does nothing when no dialog is showing; otherwise it dismisses the dialog and clears the
     * reference.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Renders the view through its drawing cache and writes it as a quality-100 JPEG to the app's
     * files directory, then asks the media scanner to index it. Any exception or a null cache
     * bitmap ends in the failure toast; success returns before reaching it.
     */
    private void saveViewScreenShot(View view) {
        // Returns without a toast when the external storage state is not MEDIA_MOUNTED.
        boolean isExternalStorageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!isExternalStorageMounted) {
            Log.e(TAG, "External storage not mounted.");
            return;
        }

        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        Bitmap bitmap = view.getDrawingCache();
        if (bitmap != null) {
            // 保存到应用私有目录
            try {
                // Locale.US keeps the digits ASCII. The name is Studio_ plus a yyyy-MM-dd_HH-mm-ss
                // stamp and .jpg, so two saves within the same second write to the same file and
                // the second overwrites the first.
                SimpleDateFormat mSimpleDateFormat =
                        new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
                String timeStamp = mSimpleDateFormat.format(new Date());
                String fileName = "Studio_" + timeStamp + ".jpg";
                File file = new File(mContext.getFilesDir(), fileName);
                Log.i(TAG, "AccountFile:" + file.getAbsolutePath());
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();

                // Sends ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI for the saved image.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(file);
                intent.setData(uri);
                mContext.sendBroadcast(intent);

                Log.i(TAG, "Screen shot save to path:" + file.getAbsolutePath());

                CalberexSdk.toast("账号密码已截图保存到内部存储");
                return;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        CalberexSdk.toast("账号密码截图保存失败");
    }

    /**
     * Shows the progress dialog and posts params to the registration URL; the reply goes to
     * handleResult with isReg true. The local variable named listener shadows the LoginListener
     * field, and handleResult still uses the field.
     */
    @Override
    public void register(HashMap<String, String> params) {
        showProgressDialog();
        HttpListener listener = new HttpListener() {
            @Override
            public void onResponse(String response) {
                LoginData.this.handleResult(response,true);
            }

            @Override
            public void onCancelled() {

            }
        };
        HttpTask task = new HttpTask();
        task.sendPostHttp(registerUrl, params, listener);
    }

    /**
     * Same flow as register, but posts to the login URL and calls handleResult with isReg false.
     */
    @Override
    public void login(HashMap<String, String> params) {
        showProgressDialog();
        HttpListener listener = new HttpListener() {
            @Override
            public void onResponse(String response) {
                LoginData.this.handleResult(response,false);
            }

            @Override
            public void onCancelled() {

            }
        };
        HttpTask task = new HttpTask();
        task.sendPostHttp(loginUrl, params, listener);
    }

    /**
     * True only when the whole string is 11 digits, starting with 1 and with a second digit from 3
     * to 9; e.g. 13912345678 passes, 12912345678 fails on its second digit, and a 12-digit number
     * fails because matches() needs the whole string.
     */
    public static boolean isMobile(final String str) {
        if (TextUtils.isEmpty(str)) return false;

        return Pattern.compile("[1][3-9]\\d{9}").matcher(str).matches(); // 验证手机号
    }

    public static boolean isEmail(String strEmail) {
        if (TextUtils.isEmpty(strEmail)) return false;

        String strPattern = "^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";
        return Pattern.compile(strPattern).matcher(strEmail).matches();
    }
}
