/*
 * Declares a request type that adds no fields or behavior beyond Request.
 */
package common.ddf.commands;

import common.ddf.Request;

public class MarkDataAsChanged extends Request {
}
