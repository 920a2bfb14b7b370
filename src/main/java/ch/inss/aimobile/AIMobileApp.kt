package ch.inss.aimobile

import dagger.hilt.android.HiltAndroidApp

/** The application: builds the Hilt singleton component through its generated base class. */
@HiltAndroidApp
class AIMobileApp : Hilt_AIMobileApp()
