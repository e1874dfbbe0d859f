/*
 * Keeps an in-memory search history, most recent first, that is loaded from shared preferences
 * when the single instance is created. It builds suggestions either from that history or from the
 * command list when the input starts with "#". Adding and removing entries changes memory only;
 * saveIntoHistory writes a snapshot on a new thread.
 */
package com.zaldetra.oneoneseven.data;

import android.content.Context;
import android.text.TextUtils;

import com.zaldetra.oneoneseven.util.AppLab;
import com.zaldetra.oneoneseven.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchSuggestionManager {

    private static SearchSuggestionManager manager;
    private List<String> history = new ArrayList<>();
    private Context context;

    SearchSuggestionManager(Context context) {
        this.context = context;
        history = new ArrayList<>(Arrays.asList(SharedPreferencesUtils.getSearchHistory(context)));
    }

    public static SearchSuggestionManager getInstance(Context context) {
        if (manager != null) return manager;
        synchronized (SearchSuggestionManager.class) {
            // The application context is kept, so the shared instance does not hold on to an
            // Activity.
            if (manager == null) manager = new SearchSuggestionManager(context.getApplicationContext());
            return manager;
        }
    }

    public List<String> getSuggestion(String keywords) {
        List<String> suggestions;
        if (TextUtils.isEmpty(keywords)) {
            // Empty input returns the history list itself rather than a copy.
            suggestions = history;
        } else {
            suggestions = new ArrayList<>();
            if (keywords.equals("#")) {
                suggestions = new ArrayList<>(Arrays.asList(AppLab.getCommands()));
            } else if (keywords.substring(0, 1).equals("#")) {
                String[] commands = AppLab.getCommands();
                for (int i = 0; i < commands.length; i++) {
                    String command = commands[i];
                    // A command matches when its first characters equal the input. For example,
                    // "#ab" matches "#abc". When the command is shorter than the input, the whole
                    // command is compared, so "#a" does not match "#ab".
                    if (command.substring(0, Math.min(command.length(), keywords.length())).equals(keywords)) {
                        suggestions.add(command);
                    }
                }
            } else {
                for (String item : history) {
                    if (item.contains(keywords)) {
                        suggestions.add(item);
                    }
                }
            }
        }
        return suggestions;
    }

    public void addHistory(String keywords) {
        // An existing keyword moves to the front. A new keyword goes to the front, and when
        // exactly five are held the last is dropped first: [a,b,c,d,e] plus f gives [f,a,b,c,d].
        if (history.size() != 5 || history.contains(keywords)) {
            if (history.contains(keywords)) {
                history.remove(keywords);
                history.add(0, keywords);
            } else {
                history.add(0, keywords);
            }
        } else {
            history.remove(4);
            history.add(0, keywords);
        }
    }

    public void removeHistory(String keywords) {
        history.remove(keywords);
    }

    public void saveIntoHistory() {
        // Written on a background thread from a copy, so later edits do not race with the save.
        final List<String> saved = new ArrayList<>(history);
        new Thread() {
            @Override
            public void run() {
                SharedPreferencesUtils.saveSearchHistory(context, saved);
            }
        }.start();
    }
}
