/*
 * Unchecked exception that carries a SetupPreferences.AccountState: built from a state it uses the
 * state's text as message, built from a message it records AS_UNEXPECTED_ERROR.
 */
package de.ixderia.nextcloudshare;

public class AccountStateException extends RuntimeException {

    SetupPreferences.AccountState state = SetupPreferences.AccountState.AS_OK;

    public AccountStateException(SetupPreferences.AccountState state) {
        super(state.toString());
        this.state = state;
    }

    public AccountStateException(String detailMessage) {
        super(detailMessage);

        state = SetupPreferences.AccountState.AS_UNEXPECTED_ERROR;
    }

}
