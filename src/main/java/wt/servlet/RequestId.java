/*
 * Request identifier built on UniqueIdentifier. newRequestId creates one and initializes its base
 * identity, while the String constructor rebuilds one from an existing id.
 */
package wt.servlet;

import wt.util.UniqueIdentifier;

final public class RequestId extends UniqueIdentifier {

  static final long serialVersionUID = -401948537334498338L;

  public RequestId() {
  }

  public RequestId(final String id) {
    super(id);
  }

  static RequestId newRequestId() {
    final RequestId requestId = new RequestId();

    requestId.initializeBaseIdentity();

    return requestId;
  }

}
