package net.cynefen.ares.framework.contact;

/**
 * BaseContactManager 使用的线程锁对象
 */
public class ContactManagerLock {
}
