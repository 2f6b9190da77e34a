/*
 * Edits the canvas setup kept in the app-private file setup_inc.ske as
 * "width::height::xoffset::yoffset". On creation it loads that file into four text fields, or
 * fills screen-based defaults through the Restore button's handler when loading fails. Save writes
 * the fields back and reports through a dialog whose Close button also finishes the activity, so
 * every save attempt ends the screen.
 */
package com.quarara.sketch8;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class sketch8_pref extends AppCompatActivity {

    private TextView canvas_w_label,canvas_h_label,x_offset_label,y_offset_label;
    private EditText canvas_width_input,canvas_height_input,x_offset_input,y_offset_input;
    private Button save_button,restore_button;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref);

        canvas_w_label = findViewById(R.id.canvas_width_label);
        canvas_width_input = findViewById(R.id.canvas_width);
        canvas_h_label = findViewById(R.id.canvas_height_label);
        canvas_height_input = findViewById(R.id.canvas_height);
        x_offset_label = findViewById(R.id.x_offset_label);
        x_offset_input = findViewById(R.id.x_offset_input);
        y_offset_label = findViewById(R.id.y_offset_label);
        y_offset_input = findViewById(R.id.y_offset_input);
        save_button = findViewById(R.id.save);
        restore_button = findViewById(R.id.restore);

        save_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Joins the four fields in the same order that onCreate splits them back.
                String to_save=canvas_width_input.getText().toString()+"::"+
                        canvas_height_input.getText().toString()+"::"+
                        x_offset_input.getText().toString()+"::"+
                        y_offset_input.getText().toString();
                String save_status = save("setup_inc.ske",to_save);
                // save returns "OK" or a string starting with "save error", so a substring test
                // separates the two.
                if (save_status.contains("error")){
                    show_dialog("save error");

                }
                else {
                    // Nothing here notifies the drawing screen, hence the restart notice.
                    show_dialog("Change saved. Restart the program to see the effect");
                }
            }
        });

        restore_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // The width default is the screen width in dp less 15, truncated: 1080 px at
                // density 3 gives 345.
                float screen_width=metrics.widthPixels/metrics.density;
                screen_width-=15.;
                canvas_width_input.setText(String.valueOf((int)screen_width));
                float screen_height=metrics.heightPixels/metrics.density;
                screen_height-=40.;
                // The height default is 70 percent of the screen height in dp less 40, truncated
                // toward zero.
                canvas_height_input.setText(String.valueOf((int)(screen_height*.7)));
                x_offset_input.setText("0");
                y_offset_input.setText("0");

            }
        });


        String setup=load("setup_inc.ske");
        // no setup kept yet: show the defaults, as Restore gives them
        if (setup.contains("error")) { restore_button.performClick(); return; }
        // A file with only width and height, two fields, gets zero offsets.
        String[] fields=setup.split("::");
        canvas_width_input.setText(fields[0]);
        canvas_height_input.setText(fields[1]);
       if (fields.length==2) {
            x_offset_input.setText("0");
            y_offset_input.setText("0");
        }
        else{
            x_offset_input.setText(fields[2]);
            y_offset_input.setText(fields[3]);
        }
    }
    public void show_dialog(String message){
        AlertDialog alertDialog = new AlertDialog.Builder(sketch8_pref.this).create();
        alertDialog.setTitle("Alert");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing any dialog here also closes the preferences screen, the save
                        // error dialog included.
                        finish();
                        return;
                    } });
        alertDialog.show();
    }

    /**
     * Overwrites the named app-private file and returns "OK" or "save error: ..." instead of
     * throwing.
     */
    public String save(String which,String message) {
        FileOutputStream fos;
        try {
            fos = openFileOutput(which, Context.MODE_PRIVATE);
            try {
                fos.write(message.getBytes());
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            return "save error: "+e.getMessage();
        }
        return "OK";
    }

    /**
     * Reads the file line by line with terminators dropped; a missing file yields "load error:
     * ...", which onCreate treats as no saved setup.
     */
    public String load(String which) {
        FileInputStream fis;
        try {
            fis = openFileInput(which);
            StringBuffer fileContent = new StringBuffer("");
            DataInputStream in = new DataInputStream(fis);
            String strLine;
            try {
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
}
