/*
 * Shows the probability computed by PtestQuestionActivity as a percentage with one decimal. It
 * opens the LiveClient in onResume and closes it in onPause.
 */
package com.velbevan.mcalendarglb;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evvevia.util.LiveClient;

public class PtestResultActivity extends BaseActivity {

	LiveClient _live;

	@Override
	public void onResume() {
		super.onResume();
		_live = new LiveClient("android." + getPackageName());
	}

	@Override
	public void onPause() {
		super.onPause();
		_live.close();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ptest_result_activity);

		TextView textProbability = (TextView) findViewById(R.id.textProbability);
		Bundle extras = getIntent().getExtras();
		// With no extras, the TextView keeps its layout text. A missing key shows 0.0%.
		if (extras != null) {
			double probability = extras.getDouble("probability", 0);
			textProbability.setText(String.format("%.1f%%", probability));
		}
	}

	public void onClickPrev(View v) {
		finish();
	}
}
