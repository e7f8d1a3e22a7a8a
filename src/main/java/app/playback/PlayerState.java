package app.playback;

/**
 * ENUM: Describes all of the possible player states
 *
 */
public enum PlayerState
{
    /**
     * The constants are in alphabetical order, not lifecycle order, so ordinal() says nothing
     * about transitions.
     */
    STATE_END,

    // error state
    STATE_ERROR,

    // initial state
    STATE_IDLE,

    // playback/play position paused
    STATE_PAUSED,

    // playback completed/stopped
    STATE_PLAYBACK_COMPLETED,

    // ready for playback
    STATE_PREPARED,

    // setting up for playback
    STATE_PREPARING,

    // started playback
    STATE_STARTED,

    // stopped playback
    STATE_STOPPED;
}
