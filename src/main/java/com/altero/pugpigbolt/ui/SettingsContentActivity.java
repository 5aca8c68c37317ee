/*
 * Shows the version details at once, then reads this process's recent log output on a background
 * thread and adds it below them on the UI thread. If reading yields nothing, a localised no-logs
 * text follows the details.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivitySettingsContentBinding;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The version settings field: the version details, then this process's recent log lines.
 */
public class SettingsContentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitySettingsContentBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_settings_content);
        setTitle(StringUtils.getLocalisableString(R.string.settings_item_version));
        final String version = SettingsFragment.versionInfo();
        binding.settingsContentText.setText(version);
        // Reading logcat blocks, so it runs off the main thread; the text view is touched again
        // only through runOnUiThread.
        new Thread(() -> {
            String logs = readLogs();
            runOnUiThread(() -> binding.settingsContentText.setText(version + "\n\n" + logs));
        }, "Settings logs").start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(this, "/Settings/Version", null, null);
    }

    private static String readLogs() {
        StringBuilder text = new StringBuilder();
        try {
            // -d dumps the buffer and exits rather than following it, -t 500 keeps the most recent
            // 500 lines, and --pid limits output to this process. stderr is merged so that errors
            // land in the same text.
            Process process = new ProcessBuilder("logcat", "-d", "-t", "500", "--pid=" + android.os.Process.myPid())
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line).append('\n');
                }
            }
        } catch (Exception ignored) {
        }
        // Any failure to start or read the process leaves the builder empty, which falls through
        // to the no-logs string.
        return text.length() > 0 ? text.toString() : StringUtils.getLocalisableString(R.string.settings_no_logs);
    }
}
