/*
 * Base listener whose callbacks do nothing; EventDispatcher calls onFailure or onComplete, and
 * subclasses override the ones they need.
 */
package mojo.facebook;

import mojo.Element;

public class RequestListener extends Element {

    public void onFailure(HttpTask task) {
    }

    public void onComplete(HttpTask task) {
    }

}
