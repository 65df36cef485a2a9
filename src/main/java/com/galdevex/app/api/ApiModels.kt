/*
 * Gson maps the API's JSON onto these classes by property name, so each name must match its JSON
 * key exactly.
 */
package com.galdevex.app.api

/** Body of POST api/v1/app/store. */
data class RegFCMDeviceRequest(val device_id: String?, val fcm_id: String?)

/** GET api/v1/app/version: {"response": {"androidAppVersion": "1.2.0"}}. */
data class AppVersionData(val response: AppVersion)

data class AppVersion(val androidAppVersion: String)

/**
 * GET api/v1/app/sale_event_splash: the campaign's GIF and, per launcher alias, its
 * [start, end] dates as dd-MMM-yyyy, in the order the JSON lists them.
 */
data class AppSplashData(val response: AppSplash?)

/**
 * Gson leaves either field null when the JSON omits it.
 */
data class AppSplash(val appSplashUrl: String?, val allManifestAliases: Map<String, List<String>>?)
