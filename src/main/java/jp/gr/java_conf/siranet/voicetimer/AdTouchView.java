package jp.gr.java_conf.siranet.voicetimer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The ad area. Touches are counted per day; once the day's count reaches the threshold, further
 * touches that day don't reach the ad. The count and its date are saved in "DataSave".
 */
public class AdTouchView extends FrameLayout {
	private String adTouchLastDate;
	private int touchNum;
	private int threshold;
	private boolean blocked;

	public AdTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdTouchLastDate(String adTouchLastDate) {
		this.adTouchLastDate = adTouchLastDate;
	}

	public void setTouchNum(int touchNum) {
		this.touchNum = touchNum;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A whole gesture, from its first touch, either reaches the ad or doesn't.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
			if (!today.equals(adTouchLastDate)) {
				adTouchLastDate = today;
				touchNum = 0;
			}
			blocked = touchNum >= threshold;
			if (!blocked) {
				touchNum++;
				getContext().getSharedPreferences("DataSave", Context.MODE_PRIVATE).edit()
						.putString("adTouchLastDate", adTouchLastDate)
						.putInt("adTouchNum", touchNum)
						.apply();
			}
		}
		return blocked || super.dispatchTouchEvent(ev);
	}
}
