/*
 * Carries a login outcome across an Intent and back: fillIntent writes the command as its own
 * extra, then merges a bundle holding the base response fields, the switch flag, the token's JSON
 * and, if the token has one, its certification JSON. parseBundle reverses this, rebuilding the
 * token from its string and attaching the certification only when a token is present. The query
 * methods read the result code and the token's certification info, so they only give useful
 * answers after a token has been set or parsed.
 */
package com.kwai.opensdk.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.common.BaseResponse;
import com.kwai.opensdk.common.data.CertificationInfo;
import com.kwai.opensdk.common.data.GameToken;

import org.json.JSONObject;

/**
 * A login outcome: the code and message, the game token on success, and whether it was an
 * account switch. It travels to KwaiHandlerActivity through fillIntent / LoginResult(Bundle).
 */
public class LoginResult extends BaseResponse {
    /**
     * Bundle keys shared by fillIntent and parseBundle; changing one side alone breaks the round
     * trip.
     */
    private static final String KEY_GAME_TOKEN = "kwai_game_token";
    private static final String KEY_CERTIFICATION = "kwai_certification";
    private static final String KEY_SWITCH_ACCOUNT = "kwai_switch_account";

    private GameToken gameToken;
    private boolean switchAccount;

    public LoginResult() {
    }

    public LoginResult(Bundle bundle) {
        parseBundle(bundle);
    }

    @Override
    public void parseBundle(Bundle bundle) {
        // Base fields (code, message, command) are read first, before the null check below.
        super.parseBundle(bundle);
        if (bundle == null) {
            return;
        }
        // getBoolean yields false when the key is absent, so a bundle without the flag reads as no
        // account switch.
        switchAccount = bundle.getBoolean(KEY_SWITCH_ACCOUNT);
        String token = bundle.getString(KEY_GAME_TOKEN);
        // A missing or empty token string leaves gameToken as it was, which is null for a freshly
        // built result.
        if (!TextUtils.isEmpty(token)) {
            gameToken = new GameToken(token);
            // Certification is only read when there is a token, because it is stored on the token
            // rather than on this result.
            String certification = bundle.getString(KEY_CERTIFICATION);
            if (!TextUtils.isEmpty(certification)) {
                try {
                    // Malformed certification JSON is swallowed, so the token is kept without
                    // certification info.
                    gameToken.setCertificationInfo(CertificationInfo.toCertificationInfo(new JSONObject(certification)));
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The command as a top-level extra plus a bundle with the code, message, token and flags.
     */
    public void fillIntent(Intent intent) {
        intent.putExtra(KEY_COMMAND, getCommand());
        Bundle bundle = new Bundle();
        toBundle(bundle);
        // The switch flag is always written; the token and certification keys are written only
        // when present.
        bundle.putBoolean(KEY_SWITCH_ACCOUNT, switchAccount);
        if (gameToken != null) {
            bundle.putString(KEY_GAME_TOKEN, gameToken.toJSON());
            if (gameToken.getCertificationInfo() != null) {
                bundle.putString(KEY_CERTIFICATION, CertificationInfo.toJSONString(gameToken.getCertificationInfo()));
            }
        }
        // putExtras copies the bundle's entries into the Intent's extras, so they arrive as flat
        // extras beside the command.
        intent.putExtras(bundle);
    }

    public GameToken getGameToken() {
        return gameToken;
    }

    public void setGameToken(GameToken gameToken) {
        this.gameToken = gameToken;
    }

    public boolean isLoggedIn() {
        // Both are required: a result code of 1 with no token still counts as not logged in.
        return getResultCode() == 1 && gameToken != null;
    }

    public boolean isSwitchAccount() {
        return switchAccount;
    }

    public void setSwitchAccount(boolean switchAccount) {
        this.switchAccount = switchAccount;
    }

    public boolean needCertification() {
        return gameToken != null && gameToken.getCertificationInfo() != null
                && gameToken.getCertificationInfo().isCertificate();
    }

    public boolean isForceCertification() {
        // Forced means certification is required and the server marked it as not closable.
        return needCertification() && !gameToken.getCertificationInfo().isCanClose();
    }

    /**
     * The server's certification note when it asks for no certification step; null for none.
     */
    public String getTipMessage() {
        if (gameToken == null || gameToken.getCertificationInfo() == null
                || gameToken.getCertificationInfo().isCertificate()) {
            return null;
        }
        String message = gameToken.getCertificationInfo().getMessage();
        // An empty server message is turned into null, so callers need only one check.
        return TextUtils.isEmpty(message) ? null : message;
    }
}
