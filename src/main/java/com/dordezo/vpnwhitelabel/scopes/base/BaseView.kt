/*
 * Empty generic marker interface that view contracts extend; it declares no members.
 */
package com.dordezo.vpnwhitelabel.scopes.base

interface BaseView<T>
