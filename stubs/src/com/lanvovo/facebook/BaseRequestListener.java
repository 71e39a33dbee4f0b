// Stand-in for the Facebook SDK sample's BaseRequestListener: subclasses implement onComplete.
package com.lanvovo.facebook;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
