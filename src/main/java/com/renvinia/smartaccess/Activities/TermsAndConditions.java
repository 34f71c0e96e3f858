/*
 * Shows the bundled termsAndConditions.txt asset in a text view below a toolbar used as the action
 * bar. onCreate reads the file line by line and sets the text once when reading ends. A read error
 * shows a toast and keeps whatever was read before it. The finally block closes the reader whether
 * or not reading succeeded.
 */
package com.renvinia.smartaccess.Activities;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelnetro.smartaccess.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TermsAndConditions extends AppCompatActivity {
    private TextView termsTextView;
    private StringBuilder termsBuilder = new StringBuilder();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        termsTextView = findViewById(R.id.tvTermsAndConditionsDoc);

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open("termsAndConditions.txt")));
            String receiveString = "";
            while ((receiveString = bufferedReader.readLine()) != null) {
                // readLine strips line endings, so one newline is added back per line, which
                // leaves a trailing newline at the end.
                termsBuilder.append(receiveString);
                termsBuilder.append('\n');
            }
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), "Error reading file!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored){
                    //No Action Required
                }
            }
        }
        termsTextView.setText(termsBuilder);
    }
}
