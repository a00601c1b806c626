package com.cyvania.proxifier.data
