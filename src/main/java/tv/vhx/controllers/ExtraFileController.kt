package tv.vhx.controllers

import tv.vhx.controllers.access.AccessResult

/** Extra files (documents attached to a collection, item type "extra_file"). */
class ExtraFileController {

    /** Thrown when the user may not open an extra file; [accessDenied] says what is lacking. */
    class ExtraFileAccessDeniedException(val accessDenied: AccessResult.AccessDenied) : Exception("Extra file access denied")
}
