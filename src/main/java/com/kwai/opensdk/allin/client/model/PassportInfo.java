package com.kwai.opensdk.allin.client.model;

/**
 * The user's passport (account system) token data; empty until one is fetched.
 */
public class PassportInfo {
}
