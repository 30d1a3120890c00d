package com.kwai.opensdk.allin.client.model;

/**
 * The logged-in user's profile, as the user info query returns it.
 */
public class User {
}
