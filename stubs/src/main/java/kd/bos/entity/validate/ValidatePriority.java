// Stand-in for the host platform: ValidatePriority, written from its callers.
package kd.bos.entity.validate;

/** Validators run by priority (First before Default), then by their sequence number. */
public enum ValidatePriority {
    First, Default
}
