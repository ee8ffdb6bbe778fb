/*
 * Wires MainActivity's views and resources in one pass. bind looks up each required tab view in
 * source, stores it in its field, and attaches the shared debounced listener. It then reads two
 * colours and the version string through the finder's context for source. unbind clears only the
 * three view fields.
 */
package digital.dispatch.mobilebooker;

import android.content.res.Resources;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * Binds MainActivity's tab buttons, their click handler, colours and the version string when
 * ButterKnife.bind runs.
 */
public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // All three tabs share tabOnClick, which tells them apart by view id.
    DebouncingOnClickListener tabListener = new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.tabOnClick(p0);
      }
    };
    // findRequiredView fails with this description string when the id is absent from source, so a
    // layout missing any tab button fails at bind time.
    view = finder.findRequiredView(source, R.id.btn_new_booking, "field 'btnNewBooking' and method 'tabOnClick'");
    target.btnNewBooking = finder.castView(view, R.id.btn_new_booking, "field 'btnNewBooking'");
    // The same listener instance is set on all three views, so they share its debouncing of rapid
    // clicks.
    view.setOnClickListener(tabListener);
    view = finder.findRequiredView(source, R.id.btn_track_booking, "field 'btnTrack' and method 'tabOnClick'");
    target.btnTrack = finder.castView(view, R.id.btn_track_booking, "field 'btnTrack'");
    view.setOnClickListener(tabListener);
    view = finder.findRequiredView(source, R.id.btn_setting, "field 'btnSetting' and method 'tabOnClick'");
    target.btnSetting = finder.castView(view, R.id.btn_setting, "field 'btnSetting'");
    view.setOnClickListener(tabListener);
    Resources res = finder.getContext(source).getResources();
    target.colorWhiteSmoke = res.getColor(R.color.WhiteSmoke);
    target.colorGray = res.getColor(R.color.Gray);
    target.strVersion = res.getString(R.string.version);
  }

  /**
   * The colours and strVersion keep their values after unbind; only the view references are
   * dropped, so the target no longer holds the old views.
   */
  @Override public void unbind(T target) {
    target.btnNewBooking = null;
    target.btnTrack = null;
    target.btnSetting = null;
  }
}
