/*
 * Stand-in for the Maxi Diag (AP200) adapter's closed library libstlport_shared.so, NOT the real thing.
 * The app only loads it (IxtetoAp200Sdk.coreLibraries / VciForJni) and calls none of its code,
 * so it is empty; the identity natives live in the stand-in j2534.c.
 */
