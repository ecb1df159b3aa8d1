/*
 * Edits a free-text self-introduction. Text passed in under the SelfIntro extra fills the field,
 * and the finish button sends the edited text back to the caller under the same key with
 * RESULT_OK.
 */
package info.melteria.each;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SelfIntroActivity extends ActionBarActivity {

    private EditText introEditText;
    private Button finishButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_intro);

        introEditText = (EditText)findViewById(R.id.editText);
        finishButton = (Button)findViewById(R.id.finishButton);

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selfIntro = introEditText.getText().toString();
                Intent data = new Intent();
                // Uses the same key as the incoming extra, so the caller reads and writes a single
                // name.
                data.putExtra("SelfIntro",selfIntro);
                setResult(RESULT_OK,data);
                finish();
            }
        });

        Bundle bundle = getIntent().getExtras();
        // The extras are optional; without them the field starts empty.
        if (bundle!= null) {
            String intro = bundle.getString("SelfIntro");
            introEditText.setText(intro);
        }

    }




}
