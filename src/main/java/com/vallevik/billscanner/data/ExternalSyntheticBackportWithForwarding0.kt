package com.vallevik.billscanner.data
