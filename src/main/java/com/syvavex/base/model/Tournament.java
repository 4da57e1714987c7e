/*
 * Builds a tournament model from server JSON and formats parts of it for display. updateWithJson
 * takes either a wrapper carrying TOURNEY, COMPETITORS and bracket data, or a bare general-info
 * object. Participants must be parsed before the grid, because the inner grid classes resolve
 * names and ids through the enclosing instance's participant list. Grid parsing failures are
 * logged and swallowed, so the general info and participants still stand. Server times are read in
 * a fixed New York zone and shown in the device zone, and instances sort by status, then by start
 * time.
 */
package com.syvavex.base.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.zenberel.utils.Log;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Java представление турнира. */
public class Tournament implements Serializable, Comparable<Tournament> {

    /** Версия для сериализации. */
    private static final long serialVersionUID = 1L;

    /** Статус турнира. */
    public enum Status {

        /** Турнир зарегистрировался но не начался еще. */
        PENDING('P'),

        /** Турнир начался. */
        STARTED('S'),

        /** Турнир завершен. */
        FINISHED('F');

        private final char serverVal;

        private Status(char serverVal) {
            this.serverVal = serverVal;
        }

        /**
         * Finds the constant by the first character of the server status with a linear scan. Any
         * unmatched character yields null, which parseGeneralInfo stores as is.
         */
        private static Status fromServerVal(char serverVal) {
            for (Status status : Status.values()) {
                if (status.serverVal == serverVal)
                    return status;
            }
            return null;
        }
    }

    /** Тип "спаривания". */
    public enum PairingType {

        /** Турнир со single elimination mode. */
        SINGLE_ELIMINATION(1, R.string.tournaments_single_elim),

        /** Турнир со double elimination mode. */
        DOUBLE_ELIMINATION(2, R.string.tournaments_double_elim),

        /** Турнир со swiss pairings. */
        SWISS(3, R.string.tournaments_swiss),

        /** Турнир по круговой системе. */
        ROUND_ROBIN(4, R.string.tournaments_round_robin);

        private final int serverVal;
        private final int title;

        private PairingType(int serverVal, int title) {
            this.serverVal = serverVal;
            this.title = title;
        }

        /** Возвращает значение пришедшие с сервера. */
        public int getServerVal() {
            return serverVal;
        }

        /** Возвращает resource id к имени класификации. */
        public int getTitle() {
            return title;
        }

        /**
         * Maps the server's numeric codes 1 to 4 onto constants. Any other code yields null, and
         * parseTournamentGrid then builds no grid.
         */
        private static PairingType fromServerVal(int serverVal) {
            for (PairingType type : PairingType.values()) {
                if (type.serverVal == serverVal)
                    return type;
            }
            return null;
        }
    }

    /** Класс для представления Турнирной таблицы. */
    public abstract class TournamentGrid implements Serializable {

        /** Версия для сериализации. */
        private static final long serialVersionUID = 1L;
    }

    /** Класс для представления Single-elimination турнирной таблицы. */
    public class SingleElimGrid extends TournamentGrid {
        /** Версия для сериализации. */
        private static final long serialVersionUID = 1L;

        /**
         * The outer list holds the bracket levels in the order the server sends them; each inner
         * list holds the matches of one level.
         */
        private ArrayList<ArrayList<Match>> matches = new ArrayList<ArrayList<Match>>();

        /**
         * Each element of data is one level, itself an array of match objects. An empty array
         * gives a grid with zero levels.
         */
        public SingleElimGrid(JSONArray data) throws JSONException {
            int size = data.length();
            for (int i = 0; i < size; i++) {
                ArrayList<Match> level = new ArrayList<Match>();
                JSONArray jsonLevel = data.getJSONArray(i);
                for (int j = 0; j < jsonLevel.length(); j++) {
                    JSONObject obj = jsonLevel.getJSONObject(j);
                    level.add(matchFromJson(obj));
                }
                matches.add(level);
            }
        }

        /**
         * Builds a two-level bracket from a single final match. Level 0 holds that match. Level 1
         * holds a pseudo-match whose first slot and winner are both the final's winner and whose
         * second slot is null. If the final has no winner yet, level 1 is a match of all nulls.
         */
        public SingleElimGrid(JSONObject data) throws JSONException {

            {
                ArrayList<Match> level = new ArrayList<Match>();
                Match match = matchFromJson(data);
                level.add(match);
                matches.add(level);
            }

            {
                ArrayList<Match> level = new ArrayList<Match>();
                level.add(new Match(matches.get(0).get(0).getWinner(), null, matches.get(0).get(0).getWinner()));
                matches.add(level);
            }

        }

        /**
         * Keys "0" and "1" hold the two participant names and "W" holds the winner; a JSON null
         * gives a null slot. Names go through the enclosing tournament's getParticipant, so a name
         * not in its list also gives null, and "bye" gives a fresh placeholder.
         */
        private Match matchFromJson(JSONObject matchJsonObj) throws JSONException {

            Participant p0 = (matchJsonObj.isNull("0")) ? null : getParticipant(matchJsonObj.getString("0"));
            Participant p1 = (matchJsonObj.isNull("1")) ? null : getParticipant(matchJsonObj.getString("1"));
            Participant winner = (matchJsonObj.isNull("W")) ? null : getParticipant(matchJsonObj.getString("W"));

            return new Match(p0, p1, winner);
        }

        /** Возвращает количество уровней в таблице турнира. */
        public int getLevelsCount() {
            return matches.size();
        }

        /** Возвращает матчи указанного уровня. */
        public List<Match> getMatches(int level) {
            return matches.get(level);
        }
    }

    public class DoubleElimGrid extends TournamentGrid {

        /** Версия для сериализации. */
        private static final long serialVersionUID = 1L;

        /**
         * All three brackets are read from the same object: WINNERS and LOSERS are arrays of
         * levels, and FINAL is a single match object.
         */
        private SingleElimGrid winnersBracket;
        private SingleElimGrid losersBracket;
        private SingleElimGrid finalsBracket;

        public DoubleElimGrid(JSONObject data) throws JSONException {
            winnersBracket = new SingleElimGrid(data.getJSONArray("WINNERS"));
            losersBracket = new SingleElimGrid(data.getJSONArray("LOSERS"));
            finalsBracket = new SingleElimGrid(data.getJSONObject("FINAL"));
        }

        public SingleElimGrid getWinnersBracket() {
            return winnersBracket;
        }

        public SingleElimGrid getLosersBracket() {
            return losersBracket;
        }

        public SingleElimGrid getFinalsBracket() {
            return finalsBracket;
        }
    }

    public class RoundRobinGrid extends TournamentGrid {

        /** Версия для сериализации. */
        private static final long serialVersionUID = 5871899650402143399L;

        /**
         * Row and column indices of grid, and indices of scores, follow the order of this copied
         * list.
         */
        private ArrayList<Participant> participants;

        /**
         * grid[i][j] is the value the server reports for participant i against participant j.
         * Pairs absent from the JSON stay null.
         */
        private Integer[][] grid;

        private Integer[] scores;

        /**
         * Array.newInstance with two equal dimensions yields an n-by-n Integer array of nulls. The
         * participant list is copied, so later changes to the tournament's list don't shift these
         * indices.
         */
        public RoundRobinGrid(List<Participant> allParticipants) {
            this.participants = new ArrayList<Participant>(allParticipants);
            int[] dimens = { allParticipants.size(), allParticipants.size() };
            this.grid = (Integer[][])Array.newInstance(Integer.class, dimens);

            scores = new Integer[allParticipants.size()];
        }

        /**
         * Walks RIVALS, which is keyed by user id strings, and maps each id to its list index by
         * linear search. Example: with participants of ids 7 then 9,
         * {"9":{"Score":3,"Opponents":{"7":1}}} sets scores[1]=3 and grid[1][0]=1. An id not found
         * leaves the index equal to the list size, and the array store then throws
         * ArrayIndexOutOfBoundsException.
         */
        public void parseJSON(JSONObject data) throws JSONException {
            JSONObject rivals = data.getJSONObject("RIVALS");

            Iterator<String> rivalsItr = rivals.keys();
            while (rivalsItr.hasNext()) {
                String rivalIdStr = rivalsItr.next();

                Iterator<Participant> rivalIter = participants.iterator();
                int rivalIdx = 0;
                while (rivalIter.hasNext()) {
                    Participant rivalParticipant = rivalIter.next();
                    if (rivalParticipant.userId == Long.parseLong(rivalIdStr))
                        break;
                    rivalIdx++;
                }

                // The rival's index has to be settled before the opponents loop, since each
                // opponent value is stored in that rival's row.
                scores[rivalIdx] = rivals.getJSONObject(rivalIdStr).getInt("Score");
                JSONObject opponents = rivals.getJSONObject(rivalIdStr).getJSONObject("Opponents");

                Iterator<String> oppItr = opponents.keys();
                while (oppItr.hasNext()) {
                    String opponentIdStr = oppItr.next();

                    Iterator<Participant> oppIter = participants.iterator();
                    int opponentIdx = 0;
                    while (oppIter.hasNext()) {
                        Participant opponentParticipant = oppIter.next();
                        if (opponentParticipant.userId == Long.parseLong(opponentIdStr))
                            break;
                        opponentIdx++;
                    }

                    grid[rivalIdx][opponentIdx] = opponents.getInt(opponentIdStr);
                }

            }
        }

        public ArrayList<Participant> getParticipants() {
            return participants;
        }

        public Integer[][] getGrid() {
            return grid;
        }

        public Integer[] getScores() {
            return scores;
        }
    }

    /** Класс для представления Single matchup. */
    public static class Match implements Serializable {

        /** Версия для сериализации. */
        private static final long serialVersionUID = 1L;

        /** Первый участник. */
        private final Participant firstParticipant;

        /** Второй участник. */
        private final Participant secondParticipant;

        /** Победитель матча. */
        private final Participant winner;

        /**
         * Package-private, so matches are created only inside this package, here by the grid
         * classes.
         */
        Match(Participant firstParticipant, Participant secondParticipant,
                Participant winner) {
            this.firstParticipant = firstParticipant;
            this.secondParticipant = secondParticipant;
            this.winner = winner;
        }

        /** Возвращает участника соответствующего индексу матча. */
        public Participant getParticipant(int idx) {
            // Only indices 0 and 1 are accepted. Anything else throws rather than falling through
            // to the second participant.
            if (idx < 0 || idx > 1) {
                throw new IndexOutOfBoundsException("Invalid index: " + idx);
            }

            return (idx == 0) ? firstParticipant : secondParticipant;
        }

        /** Возвращает iD участника соответствующего индексу матча. */
        public long getParticipantId(int idx) {
            // Gives 0 for an empty slot and -1 for a bye placeholder, since -1 is its userId.
            Participant p = getParticipant(idx);
            return (p == null) ? 0 : p.userId;
        }

        /** Возвращает победителя матча. */
        public Participant getWinner() {
            return winner;
        }

        /** Возвращает проигравшего. */
        public Participant getLoser() {
            // Compares by reference. A named winner is the same list instance as one side, so the
            // other side is returned. With no winner yet, it returns null.
            if (winner == null)
                return null;
            return (firstParticipant == winner) ? secondParticipant : firstParticipant;
        }

        @Override
        public String toString() {
            return firstParticipant + " vs. " + secondParticipant;
        }
    }

    /** Класс для представления участника. */
    public static class Participant implements Serializable {

        /** Версия для сериализации. */
        private static final long serialVersionUID = 1L;

        /** Имя участника. */
        public final String name;

        /** Рейтинг участника. */
        public final int rating;

        /** UID пользователя игрового сервера. */
        public final long userId;

        /**
         * Placeholder for a bye slot: name "bye", rating 0 and userId -1.
         */
        public Participant() {
            this.name = "bye";
            this.rating = 0;
            this.userId = -1;
        }

        /**
         * Expects a positional array of name, rating and user id, in that order.
         */
        public Participant(JSONArray participantJson) throws JSONException {
            this.name = participantJson.getString(0);
            this.rating = participantJson.getInt(1);
            this.userId = participantJson.getLong(2);
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * The hash uses only the name, which matches equals, since equality is also decided by
         * name.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        /**
         * Equality goes by name alone, except that two distinct "bye" objects are never equal. A
         * bye equals only itself, through the identity check at the top.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Participant other = (Participant)obj;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name)) {
                return false;
            } else if (name.equals("bye")) {
                // Special case: "bye" is not unique
                return false;
            }
            return true;
        }

    }

    /** Формат даты, приходящей с сервера. */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy h:mma",
            Locale.US);

    /** Формат для вывода даты. */
    private static SimpleDateFormat outputFormat;

    static {
        // Server timestamps are parsed in the New York zone with US month names, whatever the
        // device settings are.
        dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        // The output locale comes from a string resource through the application instance, so that
        // instance is needed when this class is first initialised.
        final String locale = BaseApplication.getInstance().getString(R.string.locale);
        // The pattern puts a line break between date and time, and output is formatted in the
        // device's default zone.
        outputFormat = new SimpleDateFormat("MMM dd'\n'h:mma", new Locale(locale));
        outputFormat.setTimeZone(TimeZone.getDefault());
    }

    /** Текущий статус этого турнира. */
    private Status status;

    /** Имя турнира. */
    private String name;

    /** Короткое имя турнира, которое используется в мобильной версии. */
    private String mobileName;

    /** Описание турнира. */
    private String description;

    /** Контроль времени в виде строки. */
    private String timeControl;

    /** Время начала турнира. */
    private Date startTime;

    /** Время завершения турнира. */
    private Date finishTime;

    /** Тип спаривания. */
    private PairingType pairingType;

    /** ID директора турнира. */
    private long tournamentDirectorId;

    /** Имя директора турнира. */
    private String tournamentDirectorName;

    /** ID турнира. */
    private long tourneyId;

    /** Плата за вступление. */
    private int entryFee;

    /** Дополнительная поощрительная премия для турнира. */
    private BigDecimal extraBonus;

    /** Первый приз в турнире. */
    private BigDecimal firstPrizeValue;

    /** Второй приз в турнире. */
    private BigDecimal secondPrizeValue;

    /** Список участников. */
    private ArrayList<Participant> participants = new ArrayList<Participant>();

    /** Таблица игр на турнир. */
    private TournamentGrid grid;

    /** Хост сервера комнаты. */
    private String host;

    /** Порт сервера комнаты. */
    private int port;

    /** Создает турнир из JSON. */
    public Tournament(JSONObject data) throws JSONException {
        // Delegates to updateWithJson, so both input shapes are accepted here too.
        updateWithJson(data);
    }

    /**
     * Creates a shell with only the id set; the other fields stay null or zero until
     * updateWithJson runs.
     */
    public Tournament(long tourneyId) {
        this.tourneyId = tourneyId;
    }

    /**
     * Creates a shell holding only the room host and port.
     */
    public Tournament(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Обновляет параметры турнира данными из JSON. */
    public void updateWithJson(JSONObject data) throws JSONException {
        // The wrapper form replaces the general info, then the participant list, then the grid.
        // The bare form updates only the general info and returns, leaving participants and grid
        // as they were.
        if (data.has("TOURNEY")) {
            parseGeneralInfo(data.getJSONObject("TOURNEY"));
            parseParticipants(data.getJSONArray("COMPETITORS"));
        } else {
            parseGeneralInfo(data);
            return;
        }

        // A failure here is logged and swallowed. The fields set above are kept, and the grid
        // keeps its previous value, or null on the first parse.
        try {
            parseTournamentGrid(data);

        } catch (Exception e) {
            Log.e("Cannot parse tournament grid");
            e.printStackTrace();
        }

    }

    /**
     * "bye" is matched ignoring case and returns a new placeholder on each call. Other names need
     * an exact, case-sensitive match, and the first match in the list wins. Unknown names give
     * null.
     */
    private Participant getParticipant(String participantName) {
        if (participantName.equalsIgnoreCase("bye"))
            return new Participant();
        for (Participant participant : participants) {
            if (participant.name.equals(participantName)) {
                return participant;
            }
        }
        return null;
    }

    /** Устанавливает основную информацию о турнире. */
    private void parseGeneralInfo(JSONObject json) throws JSONException {
        // Only the first character of Status is used. An empty string throws
        // StringIndexOutOfBoundsException.
        status = Status.fromServerVal(json.getString("Status").charAt(0));
        name = json.getString("Name");
        if (!json.isNull("MobileName")) {
            mobileName = json.getString("MobileName");
        }
        description = json.getString("Description");
        timeControl = json.getString("TimeControl");

        // TimeControl is expected as three slash-separated parts, the first two being numbers with
        // optional decimals. For example, "5/20/0" gives the groups "5", "20" and "0". A final
        // part of exactly "0" becomes empty, so the pattern receives "5", "20" and "". If the text
        // doesn't match, group() throws IllegalStateException out of this method.
        Pattern p = Pattern.compile("^([0-9]+(?:\\.[0-9]*)?)/([0-9]+(?:\\.[0-9]*)?)/(.*)$");
        Matcher m = p.matcher(timeControl);
        m.find();
        String timeIncr = (m.group(3).equals("0")) ? "" : m.group(3);
        timeControl = String.format(
                BaseApplication.getInstance().getString(
                        R.string.tournament_time_control_pattern), m.group(1), m.group(2),
                timeIncr);

        // Parse failures are rethrown as JSONException, so callers handle one exception type.
        // Absent or null times leave the previous values in place.
        try {
            if (!json.isNull("StartTime")) {
                startTime = dateFormat.parse(json.getString("StartTime"));
            }
            if (!json.isNull("FinishTime")) {
                finishTime = dateFormat.parse(json.getString("FinishTime"));
            }
        } catch (Exception e) {
            throw new JSONException(e.toString());
        }

        pairingType = PairingType.fromServerVal(json.getInt("PairingType"));

        tournamentDirectorId = json.getLong("Director");

        if (!json.isNull("DirectorName")) {
            tournamentDirectorName = json.getString("DirectorName");
        }

        tourneyId = json.getLong("TourneyID");

        entryFee = json.getInt("EntryFee");
        // Amounts are scaled to two decimals. The extra bonus and the first prize round away from
        // zero, and the second prize rounds toward zero, so "10.001" becomes 10.01 for the first
        // two and 10.00 for the second.
        extraBonus = new BigDecimal(json.getString("ExtraBonus")).setScale(2,
                RoundingMode.UP);
        firstPrizeValue = new BigDecimal(json.getString("FirstPrizeAmt"))
                .setScale(2, RoundingMode.UP);
        secondPrizeValue = new BigDecimal(json.getString("SecondPrizeAmt"))
                .setScale(2, RoundingMode.DOWN);

        // Host and port are overwritten only when present, so values from the host/port
        // constructor survive an update that lacks them.
        if (json.has("Host")) {
            host = json.getString("Host");
        }

        if (json.has("Port")) {
            port = json.getInt("Port");
        }
    }

    /**
     * Builds the new list completely before swapping it in, so a malformed entry throws and leaves
     * the previous list in place. Views handed out earlier by getParticipants keep showing the old
     * list.
     */
    private void parseParticipants(JSONArray json) throws JSONException {
        ArrayList<Participant> newParticipants = new ArrayList<Participant>();

        for (int i = 0; i < json.length(); ++i) {
            Participant participant = new Participant(json.getJSONArray(i));
            newParticipants.add(participant);
        }

        participants = newParticipants;
    }

    /**
     * Reads bracket data from the top-level object, not from TOURNEY. SWISS or an unknown pairing
     * type builds nothing and leaves the grid unchanged. Round robin needs the participant list
     * already parsed, since its indices come from that list.
     */
    private void parseTournamentGrid(JSONObject json) throws JSONException {
        if (pairingType == PairingType.SINGLE_ELIMINATION) {
            this.grid = new SingleElimGrid(json.getJSONArray("WINNERS"));
        } else if (pairingType == PairingType.DOUBLE_ELIMINATION) {
            this.grid = new DoubleElimGrid(json);
        } else if (pairingType == PairingType.ROUND_ROBIN) {
            RoundRobinGrid newGrid = new RoundRobinGrid(getParticipants());
            newGrid.parseJSON(json);
            this.grid = newGrid;
        }
    }

    /**
     * Looks up a string resource through the application instance; the display methods below use
     * it for their labels.
     */
    public String getString(int resId) {
        return BaseApplication.getInstance().getString(resId);
    }

    /** Показывает статус этого турнира. */
    public Status getStatus() {
        return status;
    }

    /** Показывает имя этого турнира. */
    public String getName() {
        return name;
    }

    /** Возвращает короткое имя этого турнира, которое используется в мобильной версии. */
    public String getMobileName() {
        return mobileName;
    }

    /** Возвращает описание этого турнира. */
    public String getDescription() {
        return description;
    }

    /** Контроль времени в виде строки. */
    public String getTimeControl() {
        return timeControl;
    }

    /** Возвращает дату старта этого турнира в строковом представлении. */
    public String getStartTime() {
        // Needs startTime to be set. The result puts the date and the time on separate lines.
        return outputFormat.format(startTime);
    }

    /** Показывает тип спаривания участников в этом турниру. */
    public PairingType getPairingType() {
        return pairingType;
    }

    /** Возвращает ID директора этого турнира. */
    public long getTournamentDirectorId() {
        return tournamentDirectorId;
    }

    /** Возвращает имя директора этого турнира. */
    public String getTournamentDirectorName() {
        return tournamentDirectorName;
    }

    /** Возвращает ID этого турнира. */
    public long getTourneyId() {
        return tourneyId;
    }

    /** Возвращает числовое значение платы за вступление в турнир. */
    public int getEntryFeeVal() {
        return entryFee;
    }

    /** Возвращает плату за вступление в турнир в строковом представлении. */
    public String getEntryFee() {
        // Fills the entry-fee resource pattern with the integer fee.
        return String.format(getString(R.string.tournaments_entry_fee_d), entryFee);
    }

    /** Возвращает дополнительный поощрительный премии для турнира. */
    public BigDecimal getExtraBonus() {
        return extraBonus;
    }

    /** Возвращает первый приз в турнире. */
    public BigDecimal getFirstPrizeValue() {
        return firstPrizeValue;
    }

    /** Возвращает второй приз в турнире. */
    public BigDecimal getSecondPrizeValue() {
        return secondPrizeValue;
    }

    /** Возвращает количество секунд до начала турнира. */
    public int getSecondsUntilStart() {
        Date now = new Date();
        // Divides the millisecond difference by 1000, truncating toward zero, and narrows it to
        // int. The result is negative once the start has passed.
        return (int)((startTime.getTime() - now.getTime()) / 1000);
    }

    /** Возвращает время до начала турнира в строковом представлении. */
    public String getStartsIn() {
        try {
            Date now = new Date();

            // Checks go in this order: a finish time means finished, and a future start time gives
            // a countdown. Otherwise the status decides, and FINISHED without a finish time, or a
            // null status, falls through to an empty string.
            if (finishTime != null) {
                return getString(R.string.tournaments_status_finished);
            } else if (startTime != null && startTime.after(now)) {
                int remainSeconds = getSecondsUntilStart();
                // Splits the remaining seconds into days, hours, minutes and seconds. For example,
                // 3725 gives 0 days, 1 hour, 2 minutes and 5 seconds, shown as "1", the short hour
                // label, ":02", the minute label, ":05".
                int days = remainSeconds / (24 * 60 * 60);
                remainSeconds -= days * 3600 * 24;
                int hours = remainSeconds / 3600;
                remainSeconds -= hours * 3600;
                int minutes = remainSeconds / 60;
                remainSeconds -= minutes * 60;
                int seconds = remainSeconds;

                // Whole days are shown alone. For example, 90061 seconds gives 1 with the singular
                // day label, dropping the remaining hour, minute and second.
                if (days > 0) {
                    return Integer.toString(days)
                            + " "
                            + (days == 1 ? getString(R.string.day)
                                    : getString(R.string.days));
                } else {
                    StringBuilder timeString = new StringBuilder();
                    if (hours > 0) {
                        timeString.append(hours);
                        timeString.append((hours == 1) ? getString(R.string.hour_short)
                                : getString(R.string.hours_short));
                        timeString.append(':');
                    }
                    // Minutes and seconds are zero-padded to two digits. Hours appear only when
                    // non-zero and are not padded.
                    if (minutes < 10) {
                        timeString.append('0');
                    }
                    timeString.append(minutes);
                    timeString.append(getString(R.string.minutes_short));
                    timeString.append(':');
                    if (seconds < 10) {
                        timeString.append('0');
                    }
                    timeString.append(seconds);
                    return timeString.toString();
                }
            } else {
                if (status == Status.PENDING)
                    return getString(R.string.tournaments_status_pending_time_unknown);
                else if (status == Status.STARTED)
                    return getString(R.string.tournaments_status_in_progress);
            }
        } catch (Exception e) {
            // Errors are logged only when logging is enabled; either way the method ends by
            // returning an empty string.
            if (Log.LOG_ENABLED) {
                Log.w("Cannot print time: " + startTime);
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Возвращает список участников этого турнира.
     * Таблица имеет "bye" запись, которой нет в этом списке.
     */
    public List<Participant> getParticipants() {
        // Returns a read-only view over the current list. A later parseParticipants replaces the
        // list, so a view taken before it keeps showing the old participants.
        return Collections.unmodifiableList(participants);
    }

    /** Возвращает таблицу пар для этого турнира. */
    public TournamentGrid getGrid() {
        return this.grid;
    }

    public String getRoomHost() {
        return host;
    }

    public int getRoomPort() {
        return port;
    }

    @Override
    public int compareTo(Tournament another) {
        // Orders first by status in declaration order (PENDING, STARTED, FINISHED), then, within
        // one status, by start time.
        if (getStatus() == another.getStatus()) {
            if (startTime == null || another.startTime == null) {
                // Within a status, a missing start time sorts after a present one: null against a
                // date gives 1 - 0 = 1, and two nulls compare equal.
                return (startTime == null ? 1 : 0) - (another.startTime == null ? 1 : 0);
            } else if (getStatus() == Status.FINISHED) {
                // Finished tournaments list the most recent start first; pending and started ones
                // list the earliest start first.
                return another.startTime.compareTo(startTime);
            } else {
                return startTime.compareTo(another.startTime);
            }
        } else {
            return getStatus().compareTo(another.status);
        }
    }

}
