/*
 * Names five UI stages, declared in order from Idle to Done.
 */
package com.brinelin.marco.ui

enum class Phase { Idle, Countdown, Recording, Saved, Done }
