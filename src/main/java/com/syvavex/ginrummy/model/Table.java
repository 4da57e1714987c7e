package com.syvavex.ginrummy.model;

import android.text.TextUtils;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TableOptions;
import com.syvavex.ginrummy.Ginrummy;
import com.syvavex.ginrummy.R;

public class Table extends BaseTable {

    public Table(int id, int sitCount, TableOptions opt) {
        super(id, sitCount, opt);
    }

    private String getString(int id) {
        return BaseApplication.getInstance().getString(id);
    }

    /**
     * Returns the short version of the match string.
     *
     * @return a short string describing the match (max points, game type and flags)
     */
    @Override
    public String getMatchString() {
        // Example: maxPoints 100, invite-only, loser deals, unrated gives "100 <short title> X
        // L-R".
        StringBuilder sb = new StringBuilder();
        sb.append(opt.maxPoints);
        sb.append(" ").append(getString(getGameType().titleResShort));
        if (getOpt().inviteOnly) sb.append(" ").append("X");
        if (getOpt().getSign(TableOptions.Sign.LOSDEAL)) sb.append(" ").append("L");
        // Unrated games add "-R" with no space before it.
        if (!getOpt().ratingGame) sb.append("-").append("R");
        return sb.toString();

    }

    /**
     * Returns the long version of the match string; always empty.
     *
     * @return an empty string
     */
    @Override
    public String getMatchStringLong() {

        return "";
    }

    /**
     * Returns the long version of the ticket string, for example "10 Tickets"
     *
     * @return a long string describing the ticket value
     */
    public String getTicketsStringLong() {
        StringBuilder sb = new StringBuilder();
        String ticketStr = getTicketString();
        // An empty ticket string leaves the result empty, with no unit word.
        if (!TextUtils.isEmpty(ticketStr)) {
            sb.append(ticketStr).append(" ");
            // Cost 1 or 2 takes the singular word; every other cost, zero included, takes the
            // plural.
            if (opt.cost == 1 || opt.cost == 2) {
                sb.append(getString(R.string.ticket));
            } else {
                sb.append(getString(R.string.tickets));
            }
        }
        return sb.toString();
    }

    public Ginrummy.GameType getGameType() {
        // minPoints 0 means GIN, -1 means OKL, and any other value means MAX.
        if(opt.minPoints == 0) {
            return Ginrummy.GameType.GIN;
        } else if(opt.minPoints == -1) {
            return Ginrummy.GameType.OKL;
        } else {
            return Ginrummy.GameType.MAX;
        }
    }

    public boolean isLoserDeals() {
        return opt.getSign(TableOptions.Sign.LOSDEAL);
    }

    /**
     * Number of cards dealt.
     */
    public int getDealSize() {
        // Always 10, whatever the table options say.
        return 10;
    }
}
