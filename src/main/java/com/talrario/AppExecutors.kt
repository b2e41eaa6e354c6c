package com.talrario

/**
 * Held by Koin as a single instance (appModule); none of the app's code asks it for a thread yet.
 */
class AppExecutors
