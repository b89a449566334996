/*
 * Supplies list rows for a questionnaire: one row per Question, then a trailing row that shows
 * only the result button. Recycled rows are reused, so each branch sets the visibility of both the
 * button and the question frame. The answer button carries its row position as a tag so that a
 * click handler can find the question.
 */
package com.velbevan.mcalendarglb.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velbevan.mcalendarglb.PtestQuestionActivity;
import com.velbevan.mcalendarglb.R;
import com.velbevan.mcalendarglb.view.XButton;

import java.util.List;

public class PtestAdapter extends ArrayAdapter<PtestQuestionActivity.Question>{
		
	public PtestAdapter(Context context, int resource,
			List<PtestQuestionActivity.Question> _questions) {
		super(context, resource, _questions);	
	}
	
	
	
	// one extra row at the end holds the result button
	@Override
	public int getCount() {
		return super.getCount() + 1;
	}

	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		View vi = convertView;
		if (vi == null) 		
			vi = ((LayoutInflater) ((Activity)getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.ptest_question_cell, null);	
		
		// The last position equals super.getCount() and has no item behind it, so getItem is never
		// called for it.
		if(position == getCount() - 1){
			View btnResult = vi.findViewById(R.id.btnResult);
			View mainFrame = vi.findViewById(R.id.mainFrame);
			
			btnResult.setVisibility(View.VISIBLE);
			mainFrame.setVisibility(View.GONE);
		}
		else {
			View btnResult = vi.findViewById(R.id.btnResult);
			View mainFrame = vi.findViewById(R.id.mainFrame);
			
			btnResult.setVisibility(View.GONE);
			mainFrame.setVisibility(View.VISIBLE);
			
			PtestQuestionActivity.Question question = getItem(position);
			
			TextView textIndex = (TextView)vi.findViewById(R.id.textIndex);			
			TextView textQuestion = (TextView)vi.findViewById(R.id.textQuestion);
			XButton btnAnswer = (XButton)vi.findViewById(R.id.btnAnswer);
			
			// Position tag lets a shared click handler map the button back to its question.
			btnAnswer.setTag(position);			
			btnAnswer.setText(question.answer?"Yes":"No");
			// A yes answer gets a colored MULTIPLY tint with white text; no gets a white tint with
			// black text.
			btnAnswer.getBackground().setColorFilter(question.answer?0xFFFF628C:0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
			btnAnswer.setTextColor(question.answer?0xFFFFFFFF:0xFF000000);
			
			// Numbers are 1-based and zero-padded: position 0 shows "01" and position 11 shows
			// "12".
			textIndex.setText(String.format("%02d", (position + 1)));			
			textQuestion.setText(question.text);					
		}		
		
		return vi;
	}	
}
