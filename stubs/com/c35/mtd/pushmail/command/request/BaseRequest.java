/*
 * Stand-in for the maker's proprietary push-mail library (com.c35.mtd.pushmail), written from
 * this app's calls only. No such push-mail server exists here, so everything that would talk to
 * one refuses with the library's own MessagingException.
 */
package com.c35.mtd.pushmail.command.request;

/**
 * Base of the requests sent to the push-mail server; subclasses add the request's fields.
 */
public class BaseRequest {
}
