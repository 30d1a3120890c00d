package com.kwai.middleware.azeroth.network;

/**
 * Stand-in for the middleware SDK's default API parameters (no members are used).
 */
public class BaseApiParams {
}
