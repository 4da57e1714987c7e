/*
 * Data a chat view reads: players and messages, each with a version counter for detecting changes,
 * plus a title and a table id.
 */
package com.syvavex.base.model;

import java.util.List;

public interface ChatDataSource {
    int getPlayersListVersion();

    List<Player> getPlayersList();

    int getMessagesListVersion();

    List<ChatLine> getMessages();

    String getChatTitle();

    int getChatTableId();
}
