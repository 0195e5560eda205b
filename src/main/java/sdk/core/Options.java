/*
 * Immutable flags built through Options.Builder. In the builder, every option flag starts true and
 * debug starts false, and each without call turns one option off. build copies only debug and
 * optionF into the Options; options B to E stay in the builder.
 */
package sdk.core;

public final class Options
{
    private final boolean debug;
    private final boolean optionF;

    private Options(Builder builder)
    {
        debug = builder.debug;
        optionF = builder.optionF;
    }

    public boolean isOptionF()
    {
        return optionF;
    }

    public boolean isDebug()
    {
        return debug;
    }

    /**
     * Each method returns the builder so calls chain; for example, new
     * Builder().setDebug(true).withoutOptionF().build() gives isDebug true and isOptionF false.
     */
    public static final class Builder
    {
        private boolean debug = false;
        private boolean optionB = true;
        private boolean optionC = true;
        private boolean optionD = true;
        private boolean optionE = true;
        private boolean optionF = true;

        public Builder()
        {
        }

        public Options build()
        {
            return new Options(this);
        }

        public Builder withoutOptionE()
        {
            optionE = false;
            return this;
        }

        public Builder withoutOptionF()
        {
            optionF = false;
            return this;
        }

        public Builder withoutOptionB()
        {
            optionB = false;
            return this;
        }

        public Builder withoutOptionD()
        {
            optionD = false;
            return this;
        }

        public Builder withoutOptionC()
        {
            optionC = false;
            return this;
        }

        public Builder setDebug(boolean debug)
        {
            this.debug = debug;
            return this;
        }
    }
}
