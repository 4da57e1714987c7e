/*
 * Holds and displays one account-statement row. BalanceItem stores a row's fields and translates
 * its title, when the app locale is not "en", by matching it against the fixed English phrases in
 * LocalizableMessage. BalanceItemType maps the server's type string to an enum value. BalanceCell
 * is the row view: onFinishInflate finds its four text views, and setBalance fills them and
 * colours the amount by sign.
 */
package com.syvavex.base.manageaccount;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.zenberel.utils.Log;

import java.util.regex.Pattern;

class BalanceCell extends RelativeLayout {

    private TextView amount;
    private TextView balanceLabel;
    private TextView subtitle;
    private TextView title;

    /**
     * This two-argument constructor is the one LayoutInflater uses when the cell is declared in
     * XML.
     */
    public BalanceCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    BalanceItem balance = null;

    public BalanceItem getBalance() {
        return balance;
    }

    /**
     * Valid only after inflation has bound the views. The colour follows the text, not a number:
     * "-5" is red, while "5" and "0" are green.
     */
    public void setBalance(BalanceItem balance) {
        this.balance = balance;
        final String amountText = balance.getAmount();
        amount.setText(amountText);
        if (!amountText.contains("-")) {
            amount.setTextColor(0xFF008000);
        } else {
            amount.setTextColor(0xFFF00000);
        }
        title.setText(balance.getTitle());
        balanceLabel.setText(balance.getBalance());
        subtitle.setText(balance.getSubtitle());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A failed lookup is printed and leaves the remaining fields null.
        try {
            title = (TextView) findViewById(R.id.titleLabel);
            subtitle = (TextView) findViewById(R.id.subtitleLabel);

            // The amount field is bound to R.id.balanceLabel and the balanceLabel field to
            // R.id.noteLabel.
            amount = (TextView) findViewById(R.id.balanceLabel);
            balanceLabel = (TextView) findViewById(R.id.noteLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class BalanceItem {
        private String id, title, subtitle, balance, amount;
        private BalanceItemType type;

        public BalanceItem(String id, String title, String subtitle, String amount,
                String balance, BalanceItemType type) {
            this.id = id;
            // Only the title goes through localizeText; the other strings are stored as given.
            this.title = localizeText(title);
            this.subtitle = subtitle;
            this.balance = balance;
            this.amount = amount;
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getBalance() {
            return balance;
        }

        public String getAmount() {
            return amount;
        }

        public BalanceItemType getType() {
            return type;
        }

        /**
         * Returns the text unchanged when the locale resource is "en". Otherwise the first
         * LocalizableMessage whose pattern matches the whole text supplies its resource string; if
         * localize throws, later entries are still tried. With no match, the original is returned.
         * For example, "Mini-tourney fee refunded" is translated, but the same text with a
         * trailing period is not.
         */
        private String localizeText(String text) {
            if (BaseApplication.getInstance().getString(R.string.locale).equals("en")) {
                return text;
            }
            Log.d("Trying to localize chat message: " + text);
            for (LocalizableMessage message : LocalizableMessage.values()) {
                if (message.matches(text)) {
                    try {
                        return message.localize(text);
                    } catch (Exception e) {
                        if (Log.LOG_ENABLED) {
                            Log.e("Cannot localize " + text);
                            e.printStackTrace();
                        }
                    }
                }
            }
            Log.w("Cannot localize chat message: " + text);
            return text;
        }

    }

    public enum BalanceItemType {
        UNKNOWN(""), MATCH("match"), VIRTUAL_GOODS("vgood"), TOURNEY("tourney");

        private String id;

        BalanceItemType(String id) {
            this.id = id;
        }

        /**
         * Matching ignores case, so "VGOOD" gives VIRTUAL_GOODS. An unrecognised id such as
         * "bonus" gives UNKNOWN, as do null and empty ids.
         */
        public static BalanceItemType fromString(String id) {
            if (TextUtils.isEmpty(id))
                return UNKNOWN;

            for (BalanceItemType type : values()) {
                if (type.id.equalsIgnoreCase(id)) {
                    return type;
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * Each entry pairs a string resource with an anchored pattern, compiled once when the enum is
     * initialised.
     */
    private enum LocalizableMessage {
        MINI_TOURNEY_WINNINGS_ADDED(R.string.account_statement_mini_tourney_winnings_added,
                "^Mini-tourney winnings added$"),
        MINI_TOURNEY_WINNINGS_DEDUCTED(R.string.account_statement_mini_tourney_winnings_deducted,
                "^Mini-tourney winnings deducted$"),
        MINI_TOURNEY_ENTRY_FEE_DEDUCTED(R.string.account_statement_mini_tourney_entry_fee_deducted,
                "^Mini-tourney fee deducted$"),
        MINI_TOURNEY_ENTRY_FEE_REFUNDED(R.string.account_statement_mini_tourney_entry_fee_refunded,
                "^Mini-tourney fee refunded$"),
        ARCADE_TOURNEY_WINNINGS_ADDED(R.string.account_statement_arcade_tourney_winnings_added,
                "^Arcade-tourney winnings added$"),
        ARCADE_TOURNEY_WINNINGS_DEDUCTED(R.string.account_statement_arcade_tourney_winnings_deducted,
                "^Arcade-tourney winnings deducted$"),
        ARCADE_TOURNEY_ENTRY_FEE_DEDUCTED(
                R.string.account_statement_arcade_tourney_entry_fee_deducted,
                "^Arcade-tourney fee deducted$"),
        ARCADE_TOURNEY_ENTRY_FEE_REFUNDED(
                R.string.account_statement_arcade_tourney_entry_fee_refunded,
                "^Arcade-tourney fee refunded$");

        private final int stringId;
        private final Pattern regex;

        private LocalizableMessage(int stringId, String pattern) {
            this.stringId = stringId;
            regex = Pattern.compile(pattern);
        }

        private String getString() {
            return BaseApplication.getInstance().getString(stringId);
        }

        public boolean matches(final String text) {
            return regex.matcher(text).matches();
        }

        /**
         * The text argument is ignored and the fixed resource string is returned, so the patterns
         * act as exact-match keys.
         */
        public String localize(final String text) {
            return getString();
        }
    }

}
