/*
 * Stand-in for the Clarity server's session controller factory; without the stand-in database
 * ('clarity.db.url' unset) there is no controller, as outside a running server.
 */
package com.niku.union.security

import clarity.stub.ClarityHost

class UserSessionControllerFactory {

    private static final UserSessionController controller = new UserSessionController()

    static UserSessionController getInstance() {
        if (!System.getProperty(ClarityHost.DB_URL_PROPERTY)) {
            throw new IllegalStateException('No Clarity server running')
        }
        return controller
    }
}
