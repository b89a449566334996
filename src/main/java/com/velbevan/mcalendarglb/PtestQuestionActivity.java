/*
 * Builds a fixed list of weighted yes/no questions, shows it in a list, and turns the answers plus
 * dates from the launching Intent into a probability shown by PtestResultActivity. The adapter and
 * onClickAnswer share the _questions list: the adapter displays it, and the click handler flips
 * each answer in place. goTest adds up the answered weights, an age weight and a weight for the
 * distance between the ovulation estimate and the relationship day, then scales the total. The
 * LiveClient is opened in onResume and closed in onPause, so it exists only while the screen is in
 * the foreground.
 */
package com.velbevan.mcalendarglb;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.velbevan.mcalendarglb.data.DayUtil;
import com.velbevan.mcalendarglb.data.PtestAdapter;
import com.velbevan.mcalendarglb.view.XButton;
import com.evvevia.util.LiveClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class PtestQuestionActivity extends BaseActivity {

	/**
	 * One survey item: its display text, its score weight, and whether the user has answered Yes.
	 */
	public class Question {
		public String text;
		public int weight;
		public boolean answer = false;
		
		public Question(String text_, int weight_) {
			text = text_;
			weight = weight_;
		}
	}
	
	/**
	 * Built once in onCreate by makeQuestion before the adapter is created, and indexed by list
	 * position from onClickAnswer.
	 */
	ArrayList<Question> _questions;
	
	ListView _listView;
	PtestAdapter _adapter;
	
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
        setContentView(R.layout.ptest_question_activity);
        // Must run before the adapter is built, because the adapter receives the _questions list.
        makeQuestion();
        
        _listView = (ListView) findViewById(R.id.listTest);
        _adapter = new PtestAdapter(this, R.layout.ptest_question_cell, _questions);
        _listView.setAdapter(_adapter);
	}

    public void onClickPrev(View v) {
    	finish();
    }
    
    
	private void makeQuestion() {
		// Order matters, because positions in this list are the tags read back in onClickAnswer.
		// The positive weights add up to 85 and the two -1 items bring the full sum to 83, the
		// divisor used in goTest.
		_questions = new ArrayList<PtestQuestionActivity.Question>(26);
		_questions.add(new Question("관계 후 입에 침이 고인다.", 1));
		_questions.add(new Question("관계 후 불면증에 시달린다.", 1));
		_questions.add(new Question("관계 후 가슴이 두근두근하고 우울하다.", 1));
		_questions.add(new Question("관계 후 화장실에 자주 가고 싶어진다.", 5));
		_questions.add(new Question("관계 후 몸이 무겁고 자꾸 졸음이 온다.", 5));
		_questions.add(new Question("관계 후 유방이 부으면서 아프다.", 5));
		_questions.add(new Question("관계 후 숨쉬기가 거북하다.", 0));
		_questions.add(new Question("관계 후 외음부가 가렵다.", 5));
		_questions.add(new Question("관계 후 배가 땅기고 아프다.", 0));
		_questions.add(new Question("관계 후 머리가 아프다.", 0));
		_questions.add(new Question("관계 후 기미, 주근깨가 자꾸 늘어난다.", 5));
		_questions.add(new Question("관계 후 평소보다 자궁점액(분비물)이 많다.", 5));
		_questions.add(new Question("관계 후 평소보다 속이 거북하고 메스꺼움을 많이 느낀다.", 5));
		_questions.add(new Question("관계 후 식욕이 없고, 음식물이 싫어진다.", 5));
		_questions.add(new Question("관계후 변비가 생겼다.", 5));
		_questions.add(new Question("관계후 열이 난다. (체온이 36.8도이상 유지되고 있다.)", 5));
		_questions.add(new Question("관계후 평소 즐겨먹던 음식이나 좋아하는 음식이 바뀌었다.", 1));
		_questions.add(new Question("성관계 경험 횟수가 10회 미만이다.", 5));
		_questions.add(new Question("유산 경험이 있다.", -1));
		_questions.add(new Question("유두의 색깔이 짙게 변했다.", 5));
		_questions.add(new Question("관계전보다 머리가 자주 아프다.", 1));
		_questions.add(new Question("관계시 질내에 사정을 했다.", 5));
		_questions.add(new Question("생리주기가 일정하다.", 5));
		_questions.add(new Question("몸무게가 최근 많이 늘었다.", 5));
		_questions.add(new Question("감기기운이 있다.", 5));
		_questions.add(new Question("피임약 복용 경험이 있다.", -1));
	}
    
    
    public void onClickAnswer(View v) {
    	XButton btnAnswer = (XButton) v;
    	// Expects the button's tag to hold the Integer index of its question in _questions.
    	int pos = (Integer) btnAnswer.getTag();
    	Question q = _questions.get(pos);
    	q.answer = !q.answer;
		btnAnswer.setText(q.answer ? "Yes" : "No");
		btnAnswer.getBackground().setColorFilter(q.answer ? 0xFFFF628C : 0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
		btnAnswer.setTextColor(q.answer == false ? 0xFF000000 : 0xFFFFFFFF);
    }

    public void onClickResult(View v) {
    	goTest();
    }
	
	private void goTest() {
		// Every key must be supplied by the caller; a missing key reads as 0 through getInt.
		Bundle extras = getIntent().getExtras();
		int birth_day_year = extras.getInt("birth_day_year");
		int birth_day_month = extras.getInt("birth_day_month");
		int birth_day_day = extras.getInt("birth_day_day");
		int mens_day_year = extras.getInt("mens_day_year");
		int mens_day_month = extras.getInt("mens_day_month");
		int mens_day_day = extras.getInt("mens_day_day");
		int love_day_year = extras.getInt("love_day_year");
		int love_day_month = extras.getInt("love_day_month");
		int love_day_day = extras.getInt("love_day_day");
		int period = extras.getInt("period");

		Calendar birthDay = new GregorianCalendar(); 
		// set changes only the date fields of a calendar that starts at the current time, and the
		// month is Calendar's zero-based month field.
		birthDay.set(birth_day_year, birth_day_month, birth_day_day);
		DayUtil.nomalize(birthDay);
		Calendar mensDay = new GregorianCalendar(); 
		mensDay.set(mens_day_year, mens_day_month, mens_day_day);
		DayUtil.nomalize(mensDay);
		Calendar loveDay = new GregorianCalendar();
		loveDay.set(love_day_year, love_day_month, love_day_day);
		DayUtil.nomalize(loveDay);

		// 설문에 대한 답 합산
		int weight = 0;
		for(int i=0; i<_questions.size(); i++) {
			Question q = _questions.get(i);
			if(q.answer) {
				weight += q.weight; 
			}
		}
		
		// 설문에 대한 가중치
		weight = (int)Math.ceil(weight * 30.0/83.0);

		// 나이에 대한 가중치
		int age = DayUtil.dayLength(birthDay, loveDay) / 365;
		int age_weight = 2;
		if(age <= 20) age_weight = 10;
		else if(age >= 21 && age <= 25) age_weight = 10;
		else if(age >= 26 && age <= 30) age_weight = 9;
		else if(age >= 31 && age <=35) age_weight = 7;
		else if(age >= 36 && age <=40) age_weight = 3;
		else if(age >= 41) age_weight = 2;
		
		// 배란일 계산
		Calendar availableDay = DayUtil.nextDay(mensDay, period - 14);
		int diff = DayUtil.dayLength(availableDay, loveDay);
		
		int limitCount = 0;
		if(diff >= 0) {
			while(true) {
				if(period < DayUtil.dayLength(availableDay, loveDay))
					availableDay = DayUtil.nextDay(availableDay, period);
				else
					break;
				
				limitCount++;
				// Caps the loop at 10,000 steps, for example if period is 0 or negative and the
				// gap never shrinks.
				if(limitCount > 9999) break;
			}
		}
		else {
			while(period < DayUtil.dayLength(loveDay, availableDay)) {
				// Moves the estimate back one period at a time while loveDay lies more than a
				// period before it.
				availableDay = DayUtil.nextDay(availableDay, period*-1);
				
				limitCount++;
				if(limitCount > 9999) break;
			}
		}
		
		// 배란일까지의 거리에 대한 가중치
		diff = DayUtil.dayLength(availableDay, loveDay);
		// The chain covers every integer diff, so this initial value is always replaced: 0 gives
		// 60, -1 to -4 give 54, 1 gives 54, 2 to 3 give 42, and 4 to 9 give 12.
		int egg_weight = 6;
		if (diff < -11) egg_weight = 6;
		else if (diff < -8) egg_weight = 12;
		else if (diff < -6) egg_weight = 30;
		else if (diff < -4) egg_weight = 42;
		else if (diff < 0) egg_weight = 54;
		else if (diff == 0) egg_weight = 60;
		else if (diff < 2) egg_weight = 54;
		else if (diff < 4) egg_weight = 42;
		else if (diff < 10) egg_weight = 12;
		else if (diff >= 10) egg_weight = 6;
	
		double probability = weight + age_weight + egg_weight;
		// Takes 90 percent of the sum and rounds up to one decimal. For example, 8+9+60 = 77 gives
		// 69.3.
		probability = 90 * probability / 100;
		probability = Math.ceil(probability * 10) / 10;
		
		Intent i = new Intent(this, PtestResultActivity.class);
		i.putExtra("probability", probability);
		startActivity(i);
	}
	
	
	
}
