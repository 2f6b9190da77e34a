/*
 * Hosts the drawing page, a bundled HTML asset, in a JavaScript-enabled WebView and serves it
 * through a bridge object that the page sees as "Android". The page drives most of the work
 * through that bridge. It reads the screen size computed in onCreate and keeps its text and canvas
 * strings in one preferences file. It also hands over pixel data as "::"-separated ARGB integers,
 * which are rebuilt into bitmaps and written to app storage, shared storage or the media store.
 * Picking a picture runs the other way: load_pictures records the target size, the system picker
 * answers in onActivityResult, and the result goes back into the page through one of two
 * JavaScript functions. A dim-screen wake lock is held from onResume to onPause, and if_lock
 * records whether it is held.
 */
package com.quarara.sketch8;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

   WebView myWebView;
   private PowerManager pm;
   private PowerManager.WakeLock wl;
   /**
    * True only while wl is held; every acquire and release is gated on this flag, so the lock is
    * never acquired twice or released when not held.
    */
   private boolean if_lock=false;
   /**
    * Target size in pixels for a picked image; load_pictures sets it before the picker opens and
    * onActivityResult scales to it, so both must be positive by then.
    */
   public int canvas_width,canvas_height;
   /**
    * Name of the preferences file that the text and canvas save and resume methods share.
    */
   public static final String sketch8_status = "sketch8.pref";
   /**
    * Screen size in dp less the margins, formatted once in onCreate and returned unchanged to the
    * page.
    */
   private String cal_width, cal_height;
   /**
    * Request code for the permission request, matched again in onRequestPermissionsResult.
    */
   private static final int req_permissions=0;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        myWebView = findViewById(R.id.webview);
        myWebView.setWebViewClient(new WebViewClient());
        WebSettings ws=myWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        // Lets scripts in the file-based page read other file URLs and reach any origin.
        ws.setAllowFileAccessFromFileURLs(true);
        ws.setAllowUniversalAccessFromFileURLs(true);
        // Each @JavascriptInterface method of the object becomes callable from the page as
        // Android.<name>.
        myWebView.addJavascriptInterface(new WebAppInterface(this),"Android");
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // screen size in dp, minus the page margins
        float real_width = metrics.widthPixels/metrics.density;
        // Math.ceil yields a double, so the page gets text such as "345.0": 1080 px at density 3
        // is 360 dp, and less 15 that is 345.
        cal_width=String.valueOf(Math.ceil(real_width-15.f));
        float real_height = metrics.heightPixels/metrics.density;
        // Same for height with a 40 dp margin: 2160 px at density 3 is 720 dp, which gives
        // "680.0".
        cal_height=String.valueOf(Math.ceil(real_height-40.f));

       // The bridge is registered before this load, so the page's scripts can use it from their
       // first run.
       myWebView.loadUrl("file:///android_asset/sketch8.html");
        pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // The lock is only created here; onResume acquires it and onPause or onStop release it.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MainActivity:BackLight");

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start but asks only for permissions not yet granted.
        ask_permissions();
    }

    @Override
    protected void onResume(){
        // Guarded so that a resume without a pause in between does not acquire the lock a second
        // time.
        if(!if_lock) {
            if_lock=true;
            wl.acquire();
        }
        super.onResume();
    }

    @Override
    protected void onPause(){
        if(if_lock) {
            wl.release();
            if_lock=false;
        }
        super.onPause();
    }

    @Override
    protected void onStop(){
        // Repeats the pause check; since onPause already clears the flag, this normally finds
        // nothing to release.
        if(if_lock) {
            wl.release();
            if_lock=false;
        }
        super.onStop();
    }

    //=============asking permissions===============================================================

    private void ask_permissions() {
        String[] permissions = {Manifest.permission.WAKE_LOCK, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Collects only the permissions still missing; when all are granted, no request is made
        // and no result callback follows.
        Set<String> allow_permissions = new HashSet<String>();
        for (int i=0;i<permissions.length;i++){
            String permission=permissions[i];
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                allow_permissions.add(permission);
            } }
        if (!allow_permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, allow_permissions.toArray(new String[allow_permissions.size()]), req_permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case req_permissions:{
                // Gathers each refused permission name, one per line; only whether the list is
                // empty is used, to show a single toast.
                String permit_fail="";
                for (int i=0;i<grantResults.length;i++){
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permit_fail=permit_fail+permissions[i]+"\n";
                    }
                }
                    if (!permit_fail.isEmpty()){
                        Toast.makeText(this, "Permissions Not Granted", Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    /**
     * The page calls these methods on the WebView's bridge thread, not the UI thread; they read
     * and write MainActivity's fields and call its methods directly.
     */
    public class WebAppInterface {
        Context mContext;
        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }
        /** Show a dialog in java, on the UI thread: the page calls from WebView's bridge thread*/
        @JavascriptInterface
        public void show_dialog(final String message){
            runOnUiThread(new Runnable() { public void run() {
                MainActivity.this.show_dialog(message);
            } });
        }

        /** Show a toast from the web page*/

        @JavascriptInterface
        public void show_toast(String toast) {
            Toast.makeText(MainActivity.this, toast, Toast.LENGTH_SHORT).show();
        }

        /** Return the screen width*/
        @JavascriptInterface
        public String get_width() {
            return cal_width;
        }

        /** return the screen height*/
        @JavascriptInterface
        public String get_height() {
            return cal_height;
        }

        /** Load a setup file from internal storage*/
        @JavascriptInterface
        public String load_setup(String which) {
            FileInputStream fis;
            try {
                // A missing file throws FileNotFoundException, which is an IOException, so the
                // page receives a "load error: ..." string instead of an exception and must check
                // for that prefix.
                fis = openFileInput(which);
                StringBuffer fileContent = new StringBuffer("");
                DataInputStream in = new DataInputStream(fis);
                String strLine;
                try {
                    // readLine drops line terminators, so a file with several lines comes back
                    // joined into one string.
                    while((strLine = in.readLine()) != null){
                        fileContent.append(strLine);
                    }
                } finally {
                    in.close();
                    fis.close();
                }
                return fileContent.toString();
            } catch (IOException e) {
                return "load error: "+e.getMessage();
            }
        }

        /* save setup to internal*/
        @JavascriptInterface
        public String save_setup(String which,String message) {
            FileOutputStream fos;
            try {
                // MODE_PRIVATE replaces any earlier contents of the named file in app storage.
                fos = openFileOutput(which, Context.MODE_PRIVATE);
                try {
                    // The page learns the outcome only from the returned "OK" or "save error: ..."
                    // string.
                    fos.write(message.getBytes());
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                return "save error: "+e.getMessage();
            }
            return "OK";
        }

        /** show the option activity */
        @JavascriptInterface
        public void show_pref() {
        Intent i=new Intent();
        i.setClass(MainActivity.this,sketch8_pref.class);
        startActivity(i);
    }

        @JavascriptInterface
        public void save_external_uri(String message,String w,String h) {
            // Both sizes arrive as text and throw NumberFormatException if they are not integers.
            int width=Integer.parseInt(w);int height=Integer.parseInt(h);
            String[] pixels=message.split("::");
            int[] pxls=new int[width*height];
            for (int i=0;i<height;i++){
                for (int j=0;j<width;j++){
                    int index=(i*width)+j;
                    // Pixels are read row-major, so with width 4, row 2 column 1 is index 9; the
                    // message needs at least width*height numeric entries, each a signed ARGB int.
                    pxls[index]=Integer.parseInt(pixels[index]);
                } }
                Bitmap bitmapOut = Bitmap.createBitmap(pxls,width,height,Bitmap.Config.ARGB_8888);
            String filename=  "sketch8_"+System.currentTimeMillis()+"jpg";
            // insertImage adds the bitmap to the shared image collection and returns its content
            // URI as a string, or null on failure, which chooses the toast.
            String fileurl=MediaStore.Images.Media.insertImage(getContentResolver(), bitmapOut, filename, "sketch8 drawing");
            if (fileurl!=null) Toast.makeText(MainActivity.this, "File saved", Toast.LENGTH_SHORT).show();
            else Toast.makeText(MainActivity.this, "File save failure", Toast.LENGTH_SHORT).show();
        }

        /** save a bitmap to an external file */
        @JavascriptInterface
        public void save_to_file(String message,String w,String h) {
            int width=Integer.parseInt(w);int height=Integer.parseInt(h);
            String[] pixels=message.split("::");
            int[] pxls=new int[width*height];
            for (int i=0;i<height;i++){
                for (int j=0;j<width;j++){
                    int index=(i*width)+j;
                    pxls[index]=Integer.parseInt(pixels[index]);
                } }
            Bitmap bitmapOut = Bitmap.createBitmap(pxls,width,height,Bitmap.Config.ARGB_8888);
            // Targets the public Pictures directory and creates it if it is absent.
            File fileOut = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
            if (!fileOut.exists()) {
                fileOut.mkdirs();
            }
            String filename= "sketch8_"+System.currentTimeMillis();
            fileOut=new File(fileOut,filename+".jpg");
            // A clash happens only for two saves in the same millisecond; the older file is
            // removed first.
            if (fileOut.exists()) fileOut.delete ();
            try{
                FileOutputStream outStream;
                outStream = new FileOutputStream(fileOut);
                // Quality 100 is the highest JPEG setting; JPEG stores no alpha channel.
                bitmapOut.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.flush();
                outStream.close();
                Toast.makeText(MainActivity.this, "File saved", Toast.LENGTH_SHORT).show();
            }
            catch (IOException e){
                Toast.makeText(MainActivity.this, "File save failure", Toast.LENGTH_SHORT).show();
            }
        }

        /** get a bitmap from the web page and save it to an external file */
        @JavascriptInterface
        public String save_to_sdcard(String message,String w,String h) {
            int width=Integer.parseInt(w);int height=Integer.parseInt(h);
            String[] pixels=message.split("::");
            int[] pxls=new int[width*height];
            for (int i=0;i<height;i++){
                for (int j=0;j<width;j++){
                    int index=(i*width)+j;
                    pxls[index]=Integer.parseInt(pixels[index]);
                } }
            Bitmap bitmapOut = Bitmap.createBitmap(pxls,width,height,Bitmap.Config.ARGB_8888);
                    String filename;
             try {
                 // Writes straight into the root of primary external storage with a "sketch_"
                 // prefix, and reports the outcome both as a toast and as the returned string.
                 String picfilepath =  Environment.getExternalStorageDirectory().getAbsolutePath();
                 filename= "sketch_"+System.currentTimeMillis()+".jpg";
                 FileOutputStream fos = new FileOutputStream(
                         picfilepath+"/"+filename);
                  bitmapOut.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                 fos.close();
                 show_toast("Save OK");
                 return "OK";
            } catch (IOException e) {
                 show_toast("Error in save");
            return "save error: "+e.getMessage();
            }
        }

        /** store the text data in the preferences */
        @JavascriptInterface
        public void save_text_data(String data) {
            SharedPreferences.Editor editor
                    = getSharedPreferences(sketch8_status, Context.MODE_PRIVATE).edit();
            // commit writes synchronously before the toast, so the text is on disk by the time the
            // page is told it was saved.
            editor.putString("text_data", data);
            editor.commit();
            Toast.makeText(MainActivity.this, "Text saved", Toast.LENGTH_SHORT).show();
        }

        /** return the stored text data, or "1" if there is none */
        @JavascriptInterface
        public String resume_text_data() {
            // "1" is the marker the page gets when nothing was saved; the "0" default is not
            // reached, because the key is checked first.
            String text_data="1";
        SharedPreferences sp= getSharedPreferences(sketch8_status, Context.MODE_PRIVATE);
        if (sp.contains("text_data")) text_data=sp.getString("text_data","0");
            return text_data;
        }

        @JavascriptInterface
        public void save(String string_pixels){
            SharedPreferences.Editor pixel_edit
                    = getSharedPreferences(sketch8_status, Context.MODE_PRIVATE).edit();
            // The canvas string sits under its own key beside text_data in the same file, so the
            // two saves do not overwrite each other.
            pixel_edit.putString("pixels_data", string_pixels);
            pixel_edit.commit();
            Toast.makeText(MainActivity.this, "Canvas saved", Toast.LENGTH_SHORT).show();
    }
        @JavascriptInterface
        public String resume(){
            // Same "1" marker for no saved canvas as resume_text_data uses.
            String pixels_data="1";
            SharedPreferences sp= getSharedPreferences(sketch8_status, Context.MODE_PRIVATE);
            if (sp.contains("pixels_data")) pixels_data=sp.getString("pixels_data","0");
            return pixels_data;
}

        /**
         * Unlike the savers that take sizes as strings, this one gets numeric width and height
         * from the page; the PNG goes to app-private storage under a millisecond-stamped name, so
         * each call makes a new file.
         */
        @JavascriptInterface
        public void save_internal(String message,int width,int height) {
            String[] pixels=message.split("::");
            int[] pxls=new int[width*height];
            for (int i=0;i<height;i++){
                for (int j=0;j<width;j++){
                    int index=(i*width)+j;
                    pxls[index]=Integer.parseInt(pixels[index]);
                } }
            Bitmap bitmapOut = Bitmap.createBitmap(pxls,width,height,Bitmap.Config.ARGB_8888);
            String filename= "sketch8_"+System.currentTimeMillis();
            try{
                FileOutputStream outStream;
                outStream = openFileOutput(filename+".png", Context.MODE_PRIVATE);
                bitmapOut.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
                outStream.close();
                Toast.makeText(MainActivity.this, "File saved", Toast.LENGTH_SHORT).show();
            }
            catch (IOException e){
                Toast.makeText(MainActivity.this, "File save failure", Toast.LENGTH_SHORT).show();
            }
        }

    @JavascriptInterface
    public void load_pictures(String width,String height) {
            // Must be set before select_picture, because onActivityResult scales the chosen image
            // to these sizes.
            canvas_width=Integer.parseInt(width);
            canvas_height=Integer.parseInt(height);
        select_picture();
    }

        /** check if the sdcard is available */
        @JavascriptInterface
        public String check_save_state(String message,String w,String h) {
            // Only MEDIA_MOUNTED allows writing; "OK" here means the save was attempted, and
            // save_to_file's own toast reports whether it worked.
            String state = Environment.getExternalStorageState();
            if ( state.equals(Environment.MEDIA_MOUNTED))  {
                save_to_file(message,w,h);
                return "OK";
            }
            else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) return("sdcard read only");
            else return("sdcard no read/write");
        }

        /* help message*/
        @JavascriptInterface
        public void show_help() {
            Intent i=new Intent();
            i.setClass(MainActivity.this,sketch8_help.class);
            startActivity(i);
        }

        @JavascriptInterface
        public String check_save_state_private(String message,int width,int height) {
            String state = Environment.getExternalStorageState();
            if ( state.equals(Environment.MEDIA_MOUNTED))  {
                // Same mounted check, followed by a PNG save into a sketch8 folder at the storage
                // root.
                save_to_file_private(message,width,height);
                return "OK";
            }
            else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) return("sdcard read only");
            else return("sdcard no read/write");
        }
        /** save a bitmap to an external file */
        @JavascriptInterface
        public void save_to_file_private(String message,int width,int height) {
            String[] pixels=message.split("::");
            int[] pxls=new int[width*height];
            for (int i=0;i<height;i++){
                for (int j=0;j<width;j++){
                    int index=(i*width)+j;
                    pxls[index]=Integer.parseInt(pixels[index]);
                } }
            Bitmap bitmapOut = Bitmap.createBitmap(pxls,width,height,Bitmap.Config.ARGB_8888);
            String filename= "sketch8_"+System.currentTimeMillis();
            // The sketch8 folder is created on first use; files are PNG, which keeps alpha.
            File fileOut = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/sketch8");
            if (!fileOut.exists()) {
                fileOut.mkdirs();
            }
            fileOut=new File(fileOut,filename+".png");
            if (fileOut.exists()) fileOut.delete ();
            try{
                FileOutputStream outStream;
                outStream = new FileOutputStream(fileOut);
                bitmapOut.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
                outStream.close();
                Toast.makeText(MainActivity.this, "File saved", Toast.LENGTH_SHORT).show();
            }
            catch (IOException e){
                Toast.makeText(MainActivity.this, "File save failure", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the system chooser for any image type; request code 1 is the value onActivityResult
     * matches.
     */
    public void select_picture() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(i, 1);
    }
    Uri selected_pict_location;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1){
            if(resultCode == RESULT_OK){
                selected_pict_location = data.getData();


                String value = data.getDataString();
                // The data string is a percent-encoded URI. Splitting on the encoded colon "%3A"
                // and turning "%2F" back into "/" makes a tail such as %3ADCIM%2Fa.jpg into
                // DCIM/a.jpg, which is tried as a path under the storage root. Only the piece
                // after the first encoded colon is used, and only for strings ending in jpg.
                String[] pieces = value.split("%3A");
                if (pieces.length>1 && value.endsWith("jpg")){
                    String pict_path=pieces[1].replace("%2F","/");
                    Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + pict_path);
                    // a jpg that is not on the primary storage is read through its provider
                    if (bitmap == null) try {
                        InputStream in = getContentResolver().openInputStream(selected_pict_location);
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (IOException e) {
                        show_dialog("load error: "+e.getMessage());
                        return;
                    }
                    // Stretches the image to the canvas size without filtering, whatever its
                    // aspect ratio.
                    Bitmap bitmapOut = Bitmap.createScaledBitmap(bitmap, canvas_width, canvas_height, false);
                    // Each pixel is a signed ARGB int followed by "::", and each row ends with
                    // "//", so a 2x1 canvas gives "a::b:://".
                    StringBuilder bitmap_content=new StringBuilder();
                    for (int i=0;i<canvas_height;i++){
                        for (int j=0;j<canvas_width;j++){
                            int pxl=bitmapOut.getPixel(j,i);
                            bitmap_content.append(String.valueOf(pxl));
                            bitmap_content.append("::");
                        }
                        bitmap_content.append("//");
                    }
                    // The string holds only digits, minus signs, colons and slashes, so it cannot
                    // close the quoted JavaScript literal it is placed in.
                    myWebView.loadUrl("javascript:pict_select_back_1('"+bitmap_content.toString()+"')");

                }
                else{
                // escape the value so it stays inside the JS string literal
                String js_value=js_string_escape(Uri.decode(value));
                myWebView.loadUrl("javascript:pict_select_back('"+js_value+"')");
                }

            }
        }
    }

    /**
     * Builds and shows the dialog directly, so calls from the page go through the bridge's
     * show_dialog, which posts here on the UI thread.
     */
    public void show_dialog(String message){
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Close only dismisses the dialog.
                        return;
                    } });
        alertDialog.show();
    }

    private static String js_string_escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() * 6);
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
            }
        }
        return sb.toString();
    }

}
