/*
 * Shows the application's version name on an info screen, reading it through
 * AmebaUtility.getVersionName and drawing it in bold.
 */
package jp.torsanex.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import jp.torsanex.R;
import jp.torsanex.utility.AmebaUtility;

/**
 * バージョン画面
 */
public class ApplicationInfoActivity extends AbstractTorsanexActivity {

  @Override
  public String getDisplayName() {
    return "applicationInfo";
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.application_info);

    TextView txtVersion = (TextView)findViewById(R.id.txt_version);
    String strVersion = AmebaUtility.getVersionName(this);
    // The text is "Version:" followed by the version name with no space between.
    txtVersion.setText("Version:" + strVersion);
    txtVersion.setTypeface(Typeface.DEFAULT_BOLD);

  }
}
