/*
 * Holds the Unity symbols archive name as an immutable, serializable value built only through the
 * nested builder: call newBuilder, optionally withSymbolsArchiveName, then build. A name that is
 * never set stays null.
 */
package io.embrace.android.gradle.swazzler.config.unity;

import java.io.Serializable;

/**
 * Used to configure Unity structure.
 */
public class UnityConfig implements Serializable {
    private final String symbolsArchiveName;

    private UnityConfig(Builder builder) {
        symbolsArchiveName = builder.symbolsArchiveName;
    }

    public String getSymbolsArchiveName() {
        return symbolsArchiveName;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String symbolsArchiveName;

        private Builder() {
        }

        public UnityConfig build() {
            return new UnityConfig(this);
        }

        /**
         * Returns the same builder so calls can be chained; a later call replaces an earlier name.
         */
        public Builder withSymbolsArchiveName(String symbolsArchiveName) {
            this.symbolsArchiveName = symbolsArchiveName;
            return this;
        }
    }
}
