package cysaren.javaops;

/** SubroutineMarker identifies a JVM subroutine by its start PC. */

interface SubroutineMarker
        { public int getStartPC(); }
