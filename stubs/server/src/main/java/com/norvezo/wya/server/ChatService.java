// Stands in for the app's own server: what it asks of the chat service (users, group dialogs, pushes).
package com.norvezo.wya.server;

import java.util.List;
import java.util.Map;

/**
 * The real server creates each user's chat account and each group's dialog and sends pushes through the
 * chat service. Tests and the start command plug the chat stand-in in through {@link Server#chat};
 * each method must answer at once, without waiting on the app's main thread.
 */
public interface ChatService {
    /** Creates the chat account of a new user and returns its chat id. */
    int signUp(String login, String fullName, String externalId);

    /** Creates a group dialog with these chat ids as occupants and returns its id. */
    String createGroupDialog(String name, List<Integer> occupants);

    /** Sends a push with this data to the user with this chat id. */
    void push(int chatId, Map<String, String> data);
}
