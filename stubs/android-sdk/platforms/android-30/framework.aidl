Stand-in: the Android Gradle Plugin only checks that this SDK file exists.
