/*
 * Compound row view that inflates the current-conditions layout into itself and keeps references
 * to its text and image children, so callers fill each one through a setter; both constructors run
 * initView first, so every field is bound before any setter can be called.
 */
package com.solnetix.metradarcan.forecast;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnetix.metradarcan.R;

public class CurConditionView extends LinearLayout {
    private TextView mCurconditions;
    private TextView mConditions;
    private TextView mPressure;
    private TextView mVisib;
    private ImageView mTempIcon;
    private TextView mTemp;
    private TextView mDewpoint;
    private TextView mHumedad;
    private TextView mViento;
    private TextView mSunrise;
    private TextView mSunset;
    private TextView mTendency;
    private Context context;
    private Prediccion pred;
    private static LayoutInflater inflater=null;
    private Bitmap imagen;
    private ImageView mIcon;
    
    public CurConditionView(Context context) {
        super(context);
        initView(context);
    }

    public CurConditionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

	/**
	 * Each setter writes straight into the child view found by initView, so it assumes that child
	 * exists in the layout.
	 */
	public void setmCurconditions(CharSequence curconditions) {
		this.mCurconditions.setText(curconditions);
	}
	
    /**
     * A resource id of 0 clears the icon by setting a null bitmap; any other value is loaded as a
     * drawable resource.
     */
    public void setmIcon(int icon){
		if(icon != 0){
			this.mIcon.setImageResource(icon);
		}else{
			this.mIcon.setImageBitmap(null);
		}
    }
   
    public void setmConditions(CharSequence conditions) {
        this.mConditions.setText(conditions);
    }

    public void setmPressure(CharSequence pressure) {
        this.mPressure.setText(pressure);
    }
    
    public void setmTendency(CharSequence tendency) {
        this.mTendency.setText(tendency);
    }

    public void setmVisib(CharSequence visib) {
        this.mVisib.setText(visib);
    }

    public void setmTempIcon(int resourceId) {
        this.mTempIcon.setImageResource(resourceId);
    }   
    
    /**
     * String.valueOf on a double always shows a decimal part, so 20 becomes "20.0°C" and 21.5
     * becomes "21.5°C".
     */
    public void setmTemp(double temp) {
        this.mTemp.setText(String.valueOf(temp)+"°C");
    }

	/**
	 * Exposes the temperature TextView itself so callers can change more than its text.
	 */
	public TextView getmTemp() {
		return mTemp;
	}

	public void setmDewpoint(CharSequence dewpoint) {
        this.mDewpoint.setText(dewpoint);
    }

    public void setmHumedad(CharSequence humedad) {
        this.mHumedad.setText(humedad);
    }
    
    public void setmViento(CharSequence viento) {
        this.mViento.setText(viento);
    }

    public void setmSunrise(CharSequence sunrise) {
        this.mSunrise.setText(sunrise);
    }

    public void setmSunset(CharSequence sunset) {
        this.mSunset.setText(sunset);
    }

    /**
     * Inflating with attachToRoot true adds the layout's children directly under this
     * LinearLayout, which is why the findViewById calls on this view can find them; an id missing
     * from the layout leaves its field null and its setter then throws.
     */
    public void initView(Context context) {
        LayoutInflater layoutInflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.curconditions_row, this, true);
        this.mCurconditions = (TextView) findViewById(R.id.tvcurconditions);
        this.mIcon = (ImageView) findViewById(R.id.ivicon);
        this.mConditions = (TextView) findViewById(R.id.tvcondition);
        this.mPressure = (TextView) findViewById(R.id.tvpressure);
        this.mTendency = (TextView) findViewById(R.id.tvtendency);
        this.mVisib = (TextView) findViewById(R.id.tvvisib);
        this.mTempIcon = (ImageView) findViewById(R.id.ivtemp);
        this.mTemp = (TextView) findViewById(R.id.tvtemp);
        this.mDewpoint = (TextView) findViewById(R.id.tvdewpoint);
        this.mHumedad = (TextView) findViewById(R.id.tvhumedad);
        this.mViento = (TextView) findViewById(R.id.tvviento);
        this.mSunrise = (TextView) findViewById(R.id.tvsunrise);
        this.mSunset = (TextView) findViewById(R.id.tvsunset);
    }
}
