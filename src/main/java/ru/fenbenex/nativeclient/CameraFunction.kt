package ru.fenbenex.nativeclient
