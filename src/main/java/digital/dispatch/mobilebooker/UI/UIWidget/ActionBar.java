package digital.dispatch.mobilebooker.UI.UIWidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The title bar each screen's layout holds: an optional home action on the left, the title, and
 * the actions on the right. An action with text is a text button with its drawable as background;
 * one without text is an image button showing its drawable.
 */
public class ActionBar extends LinearLayout {

    public interface Action {
        int getDrawable();
        String getText();
        boolean isImageButton();
        void performAction(View view);
    }

    /**
     * An action that starts its intent when performed (when it has one).
     */
    public static class IntentAction implements Action {
        private final Context mContext;
        private final Intent mIntent;
        private final int mDrawable;
        private final boolean mImageButton;
        private final String mText;

        public IntentAction(Context context, Intent intent, int drawable, boolean isImageButton, String text) {
            mContext = context;
            mIntent = intent;
            mDrawable = drawable;
            mImageButton = isImageButton;
            mText = text;
        }

        @Override
        public int getDrawable() {
            return mDrawable;
        }

        @Override
        public String getText() {
            return mText;
        }

        @Override
        public boolean isImageButton() {
            return mImageButton;
        }

        @Override
        public void performAction(View view) {
            if (mIntent != null) mContext.startActivity(mIntent);
        }
    }

    private final TextView mTitle;
    private final LinearLayout mActions;
    private View mHome;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (getBackground() == null) setBackgroundColor(Color.DKGRAY);
        int pad = dp(4);
        setPadding(pad, pad, pad, pad);

        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mTitle.setSingleLine(true);
        mTitle.setPadding(dp(8), 0, dp(8), 0);
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mActions = new LinearLayout(context);
        mActions.setOrientation(HORIZONTAL);
        mActions.setGravity(Gravity.CENTER_VERTICAL);
        addView(mActions, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    // Shows the home action left of the title; a tap runs its performAction.
    public void setHomeAction(Action action) {
        if (mHome != null) removeView(mHome);
        mHome = newActionView(action, null);
        addView(mHome, 0);
    }

    // A tap runs listener, or the action's performAction when listener is null. Adding an action
    // already on the bar moves it to the end instead of showing it twice.
    public void addAction(Action action, View.OnClickListener listener) {
        removeAction(action);
        mActions.addView(newActionView(action, listener));
    }

    public void removeAction(Action action) {
        for (int i = mActions.getChildCount() - 1; i >= 0; i--) {
            if (mActions.getChildAt(i).getTag() == action) mActions.removeViewAt(i);
        }
    }

    public void removeAllActions() {
        mActions.removeAllViews();
    }

    private View newActionView(final Action action, final View.OnClickListener listener) {
        View view;
        if (action.isImageButton() || action.getText() == null) {
            ImageButton button = new ImageButton(getContext());
            button.setImageResource(action.getDrawable());
            button.setBackgroundColor(Color.TRANSPARENT);
            view = button;
        } else {
            Button button = new Button(getContext());
            button.setBackgroundResource(action.getDrawable());
            button.setText(action.getText());
            button.setTextColor(Color.WHITE);
            button.setPadding(dp(12), dp(4), dp(12), dp(4));
            view = button;
        }
        view.setTag(action);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClick(v);
                else action.performAction(v);
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(4), 0, dp(4), 0);
        view.setLayoutParams(lp);
        return view;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
