package app.session;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import app.model.UserAccount;

/**
 * Holds the signed-in user's accounts (one per organisation) and the selected one. Main sets both
 * from Realm when it starts and when the user switches organisation; screens read and observe
 * them here.
 */
public class SessionManager {

    private static SessionManager instance;

    private final MutableLiveData<UserAccount> userAccount = new MutableLiveData<>();
    private final MutableLiveData<List<UserAccount>> accounts = new MutableLiveData<>();

    private SessionManager() {
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * The selected organisation's account; null while none is selected.
     */
    public LiveData<UserAccount> getUserAccount() {
        return userAccount;
    }

    public LiveData<List<UserAccount>> getAccounts() {
        return accounts;
    }

    /**
     * Call on the main thread.
     */
    public void setAccounts(List<UserAccount> accountList, UserAccount selected) {
        accounts.setValue(accountList);
        userAccount.setValue(selected);
    }
}
