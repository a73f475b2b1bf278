package com.dordezo.androidkeepsolidcommon.commonsdk.api.managers.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dordezo.androidkeepsolidcommon.commonsdk.api.exceptions.KSException;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.KSAccountUserInfo;
import com.dordezo.androidkeepsolidcommon.commonsdk.entities.Team;
import com.dordezo.androidkeepsolidcommon.commonsdk.transport.VPNUCallback;

import java.util.List;
import java.util.concurrent.Future;

/**
 * The interface of auth methods
 */
public interface KSAuthorizer
{
    /**
     * Authorize by login and password. Useful for all types of credentials. Returns
     * account user info if authorization was successful.
     * @param login The username or e-mail.
     * @param password The user's password.
     * @return User account info.
     * @throws KSException
     */
    KSAccountUserInfo authorizeWithLogin(@NonNull String login, @NonNull String password) throws KSException;

    /**
     * Asynchronous authorization by credentials. Returns account user info if authorization was successful.
     * @param login The username or e-mail.
     * @param password The user's password.
     * @return Future task.
     */
    Future<KSAccountUserInfo> authorizeAsync(@NonNull String login, @NonNull String password, @Nullable VPNUCallback<KSAccountUserInfo> callback);

    /**
     * Sign Out current session.
     * @return Result status of sign out request.
     * @throws KSException
     */
    boolean signOut() throws KSException;

    /**
     * Asynchronous sign out current session.
     * @return Future task.
     */
    Future<Boolean> signOutAsync(@Nullable VPNUCallback<Boolean> callback);

    /**
     * Register new session with login and password. Returns account user info if registration was successful.
     * @param login The username or e-mail.
     * @param password The user's password.
     * @param subscription Bool "true"
     * @return User account info.
     * @throws KSException
     */
    KSAccountUserInfo registerWithLogin(@NonNull String login, @NonNull String password, boolean subscription) throws KSException;

    /**
     * Asynchronous customer's registration with login and password.
     * @param login The username or e-mail.
     * @param password The user's password.
     * @param subscription Bool "true"
     * @return Future task.
     */
    Future<KSAccountUserInfo> registerAsync(@NonNull String login, @NonNull String password, boolean subscription, @Nullable VPNUCallback<KSAccountUserInfo> callback);

    /**
     * Resend confirmation email for sign up. Returns confirmation email resend result status.
     * @param login The username or e-mail.
     * @return Result status of resend request.
     * @throws KSException
     */
    boolean resendConfirmationEmailForLogin(@NonNull String login) throws KSException;

    /**
     * Asynchronous resend confirmation email for sign up.
     * @param login The username or e-mail.
     * @return Future task.
     */
    Future<Boolean> resendConfirmationEmailForLoginAsync(@NonNull String login, @Nullable VPNUCallback<Boolean> callback);

    /**
     * Recover password for the user by e-mail. Returns password recover result status.
     * @param login The username or e-mail.
     * @return Result status of recover request.
     * @throws KSException
     */
    boolean recoverPassword(@NonNull String login) throws KSException;

    /**
     * Asynchronous recover password for the user by e-mail.
     * @param login The username or e-mail.
     * @return Future task.
     */
    Future<Boolean> recoverPasswordAsync(@NonNull String login, @Nullable VPNUCallback<Boolean> callback);

    /**
     * Получить список команд пользователя.
     * @return List of teams.
     * @throws KSException
     */
    List<Team> getUserTeams() throws KSException;

}
