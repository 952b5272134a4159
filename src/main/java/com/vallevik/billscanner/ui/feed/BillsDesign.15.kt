package com.vallevik.billscanner.ui.feed
