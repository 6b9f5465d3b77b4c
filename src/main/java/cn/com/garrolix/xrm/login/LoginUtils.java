/*
 * Stateless static helpers for login screens: a phone-number format check, a rewrite that sends a
 * TextView's http/https links to CustomUrlSpan, and a slide-in transition.
 */
package cn.com.garrolix.xrm.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import cn.com.garrolix.xrm.R;

public class LoginUtils {

    /**
     * 检查手机号码格式是否正确
     * @param number
     * @return true为格式正确，否则返回false
     */
    public static boolean isMobileNumb(String number) {
        // matches() requires the whole string to fit, so exactly 11 digits, starting with 1 and
        // then 3 to 9: 13812345678 passes, 12812345678 and 138123456789 fail, and a null number
        // throws.
        String strPattern = "[1][3456789]\\d{9}";
        return number.matches(strPattern);
    }

    /**
     * 拦截TextView中的http/https链接并交给CustomUrlSpan处理
     * @param context
     * @param tv
     */
    public static void interceptHyperLink(Context context, TextView tv) {
        // Without a context no CustomUrlSpan can be built, so the text is blanked instead.
        if (context == null)  {
            tv.setText("");
            return;
        }
        tv.setHighlightColor(Color.TRANSPARENT);
        tv.setLinkTextColor(Color.parseColor("#0072E6"));
        tv.setMovementMethod(LinkMovementMethod.getInstance());//开始响应点击事件
        CharSequence text = tv.getText();
        // Non-spannable text keeps its links as they are; only the colour and click setup above
        // applies.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) tv.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            if (urls.length == 0) return;
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            // Every span is dropped, formatting included, so only the link spans re-added below
            // remain.
            style.clearSpans();//去掉所有原有设定
            for (URLSpan url:urls) {
                String myUrl = url.getURL();
                //未知URL 不覆盖: a mail or phone link keeps its own span
                Object myURLSpan = myUrl.indexOf("http://") != 0 && myUrl.indexOf("https://") != 0 ? url : new CustomUrlSpan(context,myUrl);
                // Positions come from the original sp, because style has no spans left to query.
                style.setSpan(myURLSpan, sp.getSpanStart(url),
                        sp.getSpanEnd(url), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);//更新原有链接
            }
            tv.setText(style);//更新
        }

    }
    /**
     * 从右边滑动进入的动画效果
     */
    public static void enterFromRight(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_right_in, R.anim.no_anim);
    }

}
