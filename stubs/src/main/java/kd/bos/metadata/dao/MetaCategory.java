/*
 * Stand-in for the Kingdee Cosmic platform: kinds of design metadata.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
