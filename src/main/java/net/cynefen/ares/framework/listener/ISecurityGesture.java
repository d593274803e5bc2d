/*
 * A marker interface that declares no methods, so implementing it adds no obligations.
 */
package net.cynefen.ares.framework.listener;

public interface ISecurityGesture {
}
