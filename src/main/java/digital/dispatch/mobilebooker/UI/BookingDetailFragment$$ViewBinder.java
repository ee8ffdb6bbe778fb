/*
 * Binds the views of a booking-detail layout to fields of a BookingDetailFragment and attaches its
 * click handlers, using ButterKnife's Finder to look up each id inside the source and cast it to
 * the field's type. bind must run before the fragment touches any of these fields, and unbind
 * clears them when the views go away. Every lookup is required, so a missing id fails during bind
 * with the quoted description naming the field or method involved. Each handler is a
 * DebouncingOnClickListener, so closely repeated taps are ignored.
 */
package digital.dispatch.mobilebooker.UI;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import digital.dispatch.mobilebooker.R;
import digital.dispatch.mobilebooker.UI.UIWidget.ActionBar;

public class BookingDetailFragment$$ViewBinder<T extends BookingDetailFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * The single local view is reused for every lookup; target is final so the anonymous listeners
   * can capture it and call back into the fragment.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.book_taxi_actionbar, "field 'actionBar'");
    target.actionBar = finder.castView(view, R.id.book_taxi_actionbar, "field 'actionBar'");
    // This view both fills a field and gets a click listener, so the description passed to the
    // lookup names both uses and an error message covers either one.
    view = finder.findRequiredView(source, R.id.ll_later_time, "field 'llLaterTime' and method 'onTimeBtn'");
    target.llLaterTime = finder.castView(view, R.id.ll_later_time, "field 'llLaterTime'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onTimeBtn();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_book_time, "field 'tvLaterTime'");
    target.tvLaterTime = finder.castView(view, R.id.tv_book_time, "field 'tvLaterTime'");
    view = finder.findRequiredView(source, R.id.ll_from, "field 'llFrom' and method 'onPickupAddr'");
    target.llFrom = finder.castView(view, R.id.ll_from, "field 'llFrom'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onPickupAddr();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_from_address, "field 'tvFromAddress'");
    target.tvFromAddress = finder.castView(view, R.id.tv_from_address, "field 'tvFromAddress'");
    view = finder.findRequiredView(source, R.id.tv_to_address, "field 'tvToAddress'");
    target.tvToAddress = finder.castView(view, R.id.tv_to_address, "field 'tvToAddress'");
    view = finder.findRequiredView(source, R.id.ll_book_by_account, "field 'llBookByAccount'");
    target.llBookByAccount = finder.castView(view, R.id.ll_book_by_account, "field 'llBookByAccount'");
    view = finder.findRequiredView(source, R.id.et_acc_num, "field 'etAccNum'");
    target.etAccNum = finder.castView(view, R.id.et_acc_num, "field 'etAccNum'");
    view = finder.findRequiredView(source, R.id.cb_book_by_account, "field 'cbBookByAccount'");
    target.cbBookByAccount = finder.castView(view, R.id.cb_book_by_account, "field 'cbBookByAccount'");
    view = finder.findRequiredView(source, R.id.btn_taxi_type, "field 'btnType'");
    target.btnType = finder.castView(view, R.id.btn_taxi_type, "field 'btnType'");
    // The book button is kept as a field and also forwards clicks to onBookJob, so the fragment
    // can change the button while the binder routes its taps.
    view = finder.findRequiredView(source, R.id.btn_book_now, "field 'mBtnBook' and method 'onBookJob'");
    target.mBtnBook = finder.castView(view, R.id.btn_book_now, "field 'mBtnBook'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBookJob();
      }
    });
    // ll_to, ll_taxi_type and ll_addition only receive click listeners and no field is kept for
    // them, which is why unbind has nothing to clear for these three.
    view = finder.findRequiredView(source, R.id.ll_to, "method 'onDropoffAddr'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDropoffAddr();
      }
    });
    // The handler name OnClickAttribute starts with a capital letter and must match the fragment's
    // method exactly, since the call is written out here.
    view = finder.findRequiredView(source, R.id.ll_taxi_type, "method 'OnClickAttribute'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.OnClickAttribute();
      }
    });
    view = finder.findRequiredView(source, R.id.ll_addition, "method 'onAdtlInfo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onAdtlInfo();
      }
    });
  }

  /**
   * Nulls every field bound in bind so the fragment keeps no references to a torn-down view
   * hierarchy; the listeners stay on the views themselves.
   */
  @Override public void unbind(T target) {
    target.actionBar = null;
    target.llLaterTime = null;
    target.tvLaterTime = null;
    target.llFrom = null;
    target.tvFromAddress = null;
    target.tvToAddress = null;
    target.llBookByAccount = null;
    target.etAccNum = null;
    target.cbBookByAccount = null;
    target.btnType = null;
    target.mBtnBook = null;
  }
}
