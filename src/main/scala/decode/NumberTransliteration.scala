package decode

/** Mixed into aligners whose transcripts may spell out numbers. */
trait NumberTransliteration
