/*
 * Shows the device's encoding limits read from DeviceProfile: maximum width and height, maximum
 * resolution, maximum frame rate and a fixed codec line. The test button is hidden and the back
 * button closes the screen.
 */
package com.quavevik.nseditreverse;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavevik.components.sdk.DeviceProfile;

public class InfoActivity extends AppCompatActivity {
    TextView tvResolution;
    TextView tvFps;
    TextView tvCodec;
    Button btTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        TextView tvVersion = findViewById(R.id.textView_info__version);
        tvVersion.setText("(1.4.2.26R)");
        tvResolution = findViewById(R.id.textView_info__Resolution);
        tvFps = findViewById(R.id.textView_info__fps);
        tvCodec = findViewById(R.id.textView_info_swcodec);

        btTest = findViewById(R.id.button_info__test);
        btTest.setVisibility(View.INVISIBLE);

        ImageButton backBtn = findViewById(R.id.button_info_back);
        backBtn.setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }
        );

        setInfo();
    }

    /**
     * Reads each limit from the DeviceProfile singleton and formats them. For example, w=1280 and
     * h=720 show as "(1280 X 720) mem:" followed by the maximum resolution value, while the frame
     * rate is shown as a bare number.
     */
    void setInfo(){
        int w = DeviceProfile.getInstance().getMaxWidth();
        int h = DeviceProfile.getInstance().getMaxHeight();
        int maxResolution = DeviceProfile.getInstance().getMaxResolution();
        int fps = DeviceProfile.getInstance().getMaxFPS();
        tvResolution.setText("(" + w + " X " + h + ") mem:" + maxResolution );
        tvFps.setText(""+fps);
        tvCodec.setText("HW:avc , SW:avc");
    }
}
