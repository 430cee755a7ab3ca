// Stand-in for the androidquery library's request status, named in BusinessResponse only.
package com.external.androidquery.callback;

/**
 * Empty here, unlike androidquery's AjaxStatus, which carries the response code and message.
 */
public class AjaxStatus {
}
