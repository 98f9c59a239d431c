/*
 * Row view for one purchase-history entry. Each constructor inflates the row layout into itself,
 * caches the four plan text views and applies fonts. Callers then write and read the plan name,
 * start date, end date and end reason as plain text through those cached views.
 * setNotificationType hides or shows the history block, for example when there is no history to
 * list.
 */
package telcel.net.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import telcel.net.FontHelper;
import telcel.net.R;

//##Panel_of_the_list_of_purchase_history 
public class HistoryItem extends LinearLayout {

    /**
     * Marker value 1 passed to setNotificationType for an empty history; any other value shows the
     * history block.
     */
    public static int NOFITICATION_TYPE_EMPTY = 1;

    private TextView planName;
    private TextView planStartDate;
    private TextView planEndDate;
    private TextView planEndReason;


    public HistoryItem(Context context) {
        super(context);
        Init(context);
    }

    public HistoryItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    /**
     * Silences lint's API-level warning for the three-argument LinearLayout constructor that this
     * calls.
     */
    @SuppressLint("NewApi")
    public HistoryItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(context);
    }

    private void Init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated children under this view, so the findViewById
        // lookups below must come after the inflate.
        inflater.inflate(R.layout.history_item,this,true);
        planName = (TextView) findViewById(R.id.plan_name);
        planStartDate = (TextView) findViewById(R.id.plan_start_date);
        planEndDate = (TextView) findViewById(R.id.plan_end_date);
        planEndReason = (TextView) findViewById(R.id.plan_end_reason);

        // These two labels are only looked up to set their fonts and are not kept in fields.
        TextView text_type_of_discharge_label = (TextView) findViewById(R.id.text_type_of_discharge_label);

        TextView textview_no_history = (TextView) findViewById(R.id.textview_no_history);

        // Only the plan name uses the semi-bold face; every other text in the row is regular.
        FontHelper.getInstance(context).setTextviewFont(planName, FontHelper.FontType.SEMI_BOLD);
        FontHelper.getInstance(context).setTextviewFont(planStartDate, FontHelper.FontType.REGULAR);
        FontHelper.getInstance(context).setTextviewFont(planEndDate, FontHelper.FontType.REGULAR);
        FontHelper.getInstance(context).setTextviewFont(text_type_of_discharge_label, FontHelper.FontType.REGULAR);
        FontHelper.getInstance(context).setTextviewFont(planEndReason, FontHelper.FontType.REGULAR);
        FontHelper.getInstance(context).setTextviewFont(textview_no_history, FontHelper.FontType.REGULAR);


    }

    public String getPlanName(){
        // Returns whatever text the view currently shows, not a separately stored value.
        return planName.getText().toString();
    }

    public void setPlanName(String planName) {
        this.planName.setText(planName);
    }

    public String getPlanStartDate(){
        return planStartDate.getText().toString();
    }

    public void setPlanStartDate(String planStartDate) {
        this.planStartDate.setText(planStartDate);
    }

    public String getPlanEndDate(){
        return planEndDate.getText().toString();
    }

    public void setPlanEndDate(String planEndDate) {
        this.planEndDate.setText(planEndDate);
    }

    public String getPlanEndReason(){
        return planEndReason.getText().toString();
    }

    public void setPlanEndReason(String planReason) {
        this.planEndReason.setText(planReason);
    }

    public void setNotificationType(int notificationType) {
        View layoutHistory = findViewById(R.id.layout_history);
        if(notificationType == NOFITICATION_TYPE_EMPTY) { // If the purchase history is empty
            if(layoutHistory != null) {
                layoutHistory.setVisibility(View.GONE);
            }
        }
        else {
            if(layoutHistory != null) { // Show the purchase history
                layoutHistory.setVisibility(View.VISIBLE);
            }

        }
    }
}
