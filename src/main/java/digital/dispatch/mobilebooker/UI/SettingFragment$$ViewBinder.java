/*
 * Wires SettingFragment to its inflated layout: bind looks up each required view by id, casts it
 * to the field's type and stores it on the target, attaches debounced click listeners that forward
 * to the fragment's handler methods, and loads five validation messages from resources. unbind
 * clears the view fields again, but the string fields keep their values. bind must run after the
 * layout exists and before any code reads these fields. A view missing from the layout stops
 * binding with an error that names the field.
 */
package digital.dispatch.mobilebooker.UI;

import android.content.res.Resources;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import digital.dispatch.mobilebooker.R;

public class SettingFragment$$ViewBinder<T extends SettingFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * source is whatever the Finder searches, here the inflated fragment view passed to
   * ButterKnife.bind; target is final because the click listeners below capture it.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails rather than returning null when the id is absent, and the quoted text
    // names the field in that failure message; castView then checks the view against the field's
    // declared type.
    view = finder.findRequiredView(source, R.id.edt_userName, "field 'edtUserName'");
    target.edtUserName = finder.castView(view, R.id.edt_userName, "field 'edtUserName'");
    view = finder.findRequiredView(source, R.id.edt_phoneNum, "field 'edtPhoneNum'");
    target.edtPhoneNum = finder.castView(view, R.id.edt_phoneNum, "field 'edtPhoneNum'");
    view = finder.findRequiredView(source, R.id.edt_sms_verify, "field 'edtSmsVerify'");
    target.edtSmsVerify = finder.castView(view, R.id.edt_sms_verify, "field 'edtSmsVerify'");
    view = finder.findRequiredView(source, R.id.settings_actionbar, "field 'actionBar'");
    target.actionBar = finder.castView(view, R.id.settings_actionbar, "field 'actionBar'");
    view = finder.findRequiredView(source, R.id.ll_setting, "field 'llSetting'");
    target.llSetting = finder.castView(view, R.id.ll_setting, "field 'llSetting'");
    view = finder.findRequiredView(source, R.id.ll_verify, "field 'llVerify'");
    target.llVerify = finder.castView(view, R.id.ll_verify, "field 'llVerify'");
    // The save button gets both a field and a click handler, so its description names both the
    // field and onSaveClick.
    view = finder.findRequiredView(source, R.id.btn_save_setting, "field 'btnSaveSetting' and method 'onSaveClick'");
    target.btnSaveSetting = finder.castView(view, R.id.btn_save_setting, "field 'btnSaveSetting'");
    // DebouncingOnClickListener drops a click that arrives before its debounce resets, so a quick
    // double tap runs onSaveClick only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onSaveClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_register, "field 'btnRegister' and method 'registerOnClick'");
    target.btnRegister = finder.castView(view, R.id.btn_register, "field 'btnRegister'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.registerOnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_verify_sms, "field 'btnVerify' and method 'onVerifyClick'");
    target.btnVerify = finder.castView(view, R.id.btn_verify_sms, "field 'btnVerify'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onVerifyClick();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_request_again, "field 'btnRequestAgain' and method 'requestAgainOnClick'");
    target.btnRequestAgain = finder.castView(view, R.id.btn_request_again, "field 'btnRequestAgain'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.requestAgainOnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.payment_methods_text, "field 'txtPaymentMethodText'");
    target.txtPaymentMethodText = finder.castView(view, R.id.payment_methods_text, "field 'txtPaymentMethodText'");
    view = finder.findRequiredView(source, R.id.btn_credit_card, "field 'btnCreditCard'");
    target.btnCreditCard = finder.castView(view, R.id.btn_credit_card, "field 'btnCreditCard'");
    view = finder.findRequiredView(source, R.id.btn_account_info, "field 'btnAccount'");
    target.btnAccount = finder.castView(view, R.id.btn_account_info, "field 'btnAccount'");
    view = finder.findRequiredView(source, R.id.txt_version, "field 'txtVersion'");
    target.txtVersion = finder.castView(view, R.id.txt_version, "field 'txtVersion'");
    view = finder.findRequiredView(source, R.id.txt_ip, "field 'btnIP'");
    target.btnIP = finder.castView(view, R.id.txt_ip, "field 'btnIP'");
    view = finder.findRequiredView(source, R.id.txt_email, "field 'btnEmail' and method 'onEmailClick'");
    target.btnEmail = finder.castView(view, R.id.txt_email, "field 'btnEmail'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onEmailClick();
        }
      });
    view = finder.findRequiredView(source, R.id.txt_privacy_policy, "field 'btnPrivacyPolicy' and method 'onPrivacyPolicyClick'");
    target.btnPrivacyPolicy = finder.castView(view, R.id.txt_privacy_policy, "field 'btnPrivacyPolicy'");
    // Unlike the other handlers, onPrivacyPolicyClick takes the clicked view, so p0 is passed
    // through.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onPrivacyPolicyClick(p0);
        }
      });
    // The terms-of-use view is bound without a handler here; the fragment attaches its own
    // listener to it in onCreateView.
    view = finder.findRequiredView(source, R.id.txt_terms_of_use, "field 'btnTermsOfUse'");
    target.btnTermsOfUse = finder.castView(view, R.id.txt_terms_of_use, "field 'btnTermsOfUse'");
    // Strings are read through the source's context; afterTextChanged in the fragment uses these
    // fields when it builds inline error messages.
    Resources res = finder.getContext(source).getResources();
    target.errorUserNameTooLong = res.getString(R.string.setting_usr_name_too_long);
    target.errorUserNameEmpty = res.getString(R.string.setting_usr_name_empty);
    target.errorUserNameInvalidChar = res.getString(R.string.setting_usr_name_invalid_chracter);
    target.errorPhoneNumTooLong = res.getString(R.string.setting_phone_too_long);
    target.errorPhoneNumTooShort = res.getString(R.string.setting_phone_too_short);
  }

  /**
   * Only view references are nulled; the five message strings stay set, and listeners already
   * attached to the views are not removed.
   */
  @Override public void unbind(T target) {
    target.edtUserName = null;
    target.edtPhoneNum = null;
    target.edtSmsVerify = null;
    target.actionBar = null;
    target.llSetting = null;
    target.llVerify = null;
    target.btnSaveSetting = null;
    target.btnRegister = null;
    target.btnVerify = null;
    target.btnRequestAgain = null;
    target.txtPaymentMethodText = null;
    target.btnCreditCard = null;
    target.btnAccount = null;
    target.txtVersion = null;
    target.btnIP = null;
    target.btnEmail = null;
    target.btnPrivacyPolicy = null;
    target.btnTermsOfUse = null;
  }
}
