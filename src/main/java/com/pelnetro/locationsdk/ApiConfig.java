/*
 * Holds the mutable base URL that EnvironmentConfig rewrites for upload calls.
 */
package com.pelnetro.locationsdk;

public class ApiConfig {
    static String baseUrl = "https://api.backend.example";
}
